/*
 * Adapts a TableDataSource to a RecyclerView. Each row is inflated from the table_row layout into
 * a TableRowHolder, then bound by asking the source for that position's colors and texts. Clicks
 * play a sound and report the row index back to the source.
 */
package com.tortaria.game.views.recycler_table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.Global;
import com.tortaria.game.R;

/**
 * The adapter itself is the one click listener shared by every bound row, and the row index
 * travels in the clicked view's tag.
 */
public class TableAdapter extends RecyclerView.Adapter<TableRowHolder> implements View.OnClickListener {
    private TableDataSource dataSource;

    TableAdapter(TableDataSource ds) {
        dataSource = ds;
    }

    @NonNull
    @Override
    public TableRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing attachToRoot false lets RecyclerView attach the row itself. The cast needs the
        // layout root to be a TableRow, or a ClassCastException is thrown.
        TableRow row = (TableRow)
                LayoutInflater.from(parent.getContext()).inflate(R.layout.table_row, parent, false);
        return new TableRowHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull TableRowHolder tableRowHolder, int position) {
        tableRowHolder.tagField.setBackgroundColor(dataSource.getTagBgColor(position));
        tableRowHolder.contentField.setBackgroundColor(dataSource.getContentBgColor(position));
        tableRowHolder.tvTag.setTextColor(dataSource.getTagTextColor(position));
        tableRowHolder.tvContent.setTextColor(dataSource.getContentTextColor(position));

        tableRowHolder.tvTag.setText(dataSource.getTagText(position));
        tableRowHolder.tvContent.setText(dataSource.getContentText(position));
        // The tag is rewritten on every bind because holders are recycled, so a reused row reports
        // its current index; a holder moved from row 3 to row 10 reports 10.
        tableRowHolder.itemView.setTag(position);
        tableRowHolder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return dataSource.getRowCount();
    }

    @Override
    public void onClick(View view) {
        Global.getInstance(view.getContext()).playSound(R.raw.btn_click);
        // Unboxing the tag relies on onBindViewHolder having set it first; a null tag would throw
        // here.
        dataSource.onRowClick((int) view.getTag());
    }
}
