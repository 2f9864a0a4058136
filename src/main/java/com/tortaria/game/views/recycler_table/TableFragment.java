/*
 * Base fragment that is its own TableDataSource. Subclasses supply the row count, texts, colors
 * and click handling, while this class builds the adapter in onCreate and returns a vertical,
 * divider-separated RecyclerView from onCreateView.
 */
package com.tortaria.game.views.recycler_table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;
import com.tortaria.game.fragments.ArgumentFragment;

public abstract class TableFragment extends ArgumentFragment implements TableDataSource {
    protected TableAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the adapter exists when the view is built;
        // subclasses can reach the protected field to notify data changes.
        adapter = new TableAdapter(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout's root must be a RecyclerView for this cast to succeed.
        RecyclerView ret = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        ret.setAdapter(adapter);
        ret.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        ret.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
        return ret;
    }
}
