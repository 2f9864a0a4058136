/*
 * RecyclerView adapter that takes all row content, click handling and an optional header from a
 * ListDataSource. When hasHeader() is true, adapter position 0 is the header and every other
 * position is shifted down by one before reaching the data source, so the data source only sees
 * row indexes. The adapter is the single click listener for every row view and identifies the row
 * by the index stored in the view's tag.
 */
package com.tortaria.game.views.recycler_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.Global;
import com.tortaria.game.R;

public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private final static int VIEW_TYPE_HEADER = 1;
    private final static int VIEW_TYPE_NORMAL_ROW = 0;

    private ListDataSource dataSource;

    ListAdapter(ListDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // Header holders are created and bound wholly by the data source; getItemViewType
            // decides which branch runs.
            return dataSource.onCreateHeaderHolder(parent);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
        return new ListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (dataSource.hasHeader() && position == 0) {
            dataSource.onBindHeader(holder);
            return;
        }

        // Converts the adapter position to a data row index, e.g. position 3 with a header is row
        // 2.
        final int i = dataSource.hasHeader() ? position - 1 : position;

        // Safe cast only because getItemViewType sends every non-header position through the
        // list_row branch.
        ListRowHolder rowHolder = (ListRowHolder) holder;

        rowHolder.bgView.setBackgroundColor(dataSource.getBgColor(i));
        // Tags carry the row index for onClick; they are reset on each bind because holders are
        // recycled for other rows.
        rowHolder.bgView.setTag(i);
        rowHolder.btn1.setTag(i);
        rowHolder.btn2.setTag(i);

        rowHolder.bgView.setOnClickListener(this);
        rowHolder.btn1.setOnClickListener(this);
        rowHolder.btn2.setOnClickListener(this);

        rowHolder.ivPic.setImageDrawable(dataSource.getPic(i));
        rowHolder.ivFbIcon.setVisibility(dataSource.showFbIcon(i) ? View.VISIBLE : View.INVISIBLE);
        rowHolder.tvTitle.setText(dataSource.getTitle(i));
        rowHolder.tvDetail.setText(dataSource.getDetail(i));

        // Visibility is set for each button in each case because a recycled holder may still show
        // the previous row's buttons; any count other than 1 or 2 hides the whole column.
        switch (dataSource.buttonCount(i)) {
            default:
                rowHolder.btnColumn.setVisibility(View.GONE);
                break;

            case 1:
                rowHolder.btnColumn.setVisibility(View.VISIBLE);
                rowHolder.btn1.setVisibility(View.VISIBLE);
                rowHolder.btn2.setVisibility(View.GONE);

                rowHolder.btn1.setImageResource(dataSource.btnImage(i, R.id.list_btn_1));
                break;

            case 2:
                rowHolder.btnColumn.setVisibility(View.VISIBLE);
                rowHolder.btn1.setVisibility(View.VISIBLE);
                rowHolder.btn2.setVisibility(View.VISIBLE);

                rowHolder.btn1.setImageResource(dataSource.btnImage(i, R.id.list_btn_1));
                rowHolder.btn2.setImageResource(dataSource.btnImage(i, R.id.list_btn_2));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return dataSource.hasHeader() && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL_ROW;
    }

    @Override
    public int getItemCount() {
        return dataSource.getRowCount() + (dataSource.hasHeader() ? 1 : 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bg_view:
                Global.getInstance(v.getContext()).playSound(R.raw.btn_click);
                // The tag holds the row index set in onBindViewHolder, not the adapter position.
                // Only the background click plays a sound here.
                dataSource.onRowClick((int) v.getTag());
                break;

            case R.id.list_btn_1:
            case R.id.list_btn_2:
                // The button id is passed on so the data source can tell the two buttons apart.
                dataSource.onButtonClick((int) v.getTag(), v.getId());
                break;

            default:
                break;
        }
    }
}
