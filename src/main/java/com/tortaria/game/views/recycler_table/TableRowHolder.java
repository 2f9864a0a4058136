/*
 * Caches the four views a table row is bound through, found once per holder so TableAdapter's
 * binding avoids repeated lookups.
 */
package com.tortaria.game.views.recycler_table;

import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;

class TableRowHolder extends RecyclerView.ViewHolder {
    ConstraintLayout tagField;
    ConstraintLayout contentField;
    TextView tvTag;
    TextView tvContent;

    TableRowHolder(@NonNull TableRow tableRow) {
        super(tableRow);
        // findViewById returns null for an id missing from the row, and that fails only later,
        // when the adapter binds.
        tagField = tableRow.findViewById(R.id.iv_pic);
        contentField = tableRow.findViewById(R.id.content_field);
        tvTag = tableRow.findViewById(R.id.tv_table_tag);
        tvContent = tableRow.findViewById(R.id.tv_table_content);
    }
}
