/*
 * Sheet screen that inflates a title image and a content frame. It shows the subclass's title
 * image and embeds the subclass's initial content as its first child.
 */
package com.tortaria.game.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.R;

public abstract class SheetFragment extends FirstLevelFragment {

    protected ImageView ivTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sheet, container, false);

        ivTitle = view.findViewById(R.id.iv_title);
        updateTitleImage();

        return view;
    }

    @Override
    protected Fragment getInitialChild() {
        return getInitialContent();
    }

    @Override
    protected int getContentFrame() {
        return R.id.content_frame;
    }

    public void updateTitleImage() {
        // ivTitle is assigned only in onCreateView, so calling this earlier throws a
        // NullPointerException.
        ivTitle.setImageResource(getTitleImage());
    }

    protected abstract int getTitleImage();

    protected abstract Fragment getInitialContent();

}
