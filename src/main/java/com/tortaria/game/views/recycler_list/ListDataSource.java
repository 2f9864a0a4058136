/*
 * Contract the list adapter uses to fill rows, size the list, supply an optional header and report
 * clicks. Every row argument is a data index that excludes the header, and button_id is
 * R.id.list_btn_1 or R.id.list_btn_2.
 */
package com.tortaria.game.views.recycler_list;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface ListDataSource {
    int getRowCount();

    int getBgColor(int row);

    Drawable getPic(int row);

    boolean showFbIcon(int row);

    String getTitle(int row);

    String getDetail(int row);

    int buttonCount(int row);

    int btnImage(int row, int button_id);

    void onRowClick(int row);

    void onButtonClick(int row, int button_id);

    boolean hasHeader();

    RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent);

    void onBindHeader(RecyclerView.ViewHolder holder);
}
