/*
 * Base fragment showing a vertical RecyclerView whose adapter is driven by the subclass itself,
 * since the subclass must implement ListDataSource. The adapter is created once in onCreate and
 * attached to each new RecyclerView made in onCreateView, so it outlives view recreation and
 * subclasses can use it to signal data changes.
 */
package com.tortaria.game.views.recycler_list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;
import com.tortaria.game.fragments.ArgumentFragment;

public abstract class ListFragment extends ArgumentFragment implements ListDataSource {
    protected ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateView runs, so the view always receives a non-null adapter.
        adapter = new ListAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);

        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        return rv;
    }
}
