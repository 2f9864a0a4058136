/*
 * View holder for one list row that looks up its child views once, when the row layout is
 * inflated. ListAdapter fills these fields on each bind, and its click handler matches on the ids
 * bg_view, list_btn_1 and list_btn_2, so those ids must stay in the row layout.
 */
package com.tortaria.game.views.recycler_list;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.R;

class ListRowHolder extends RecyclerView.ViewHolder {
    View bgView;
    ImageView ivPic;
    ImageView ivFbIcon;
    TextView tvTitle;
    TextView tvDetail;
    View btnColumn;
    ImageButton btn1;
    ImageButton btn2;

    ListRowHolder(View v) {
        super(v);

        bgView = v.findViewById(R.id.bg_view);
        ivPic = v.findViewById(R.id.iv_pic);
        ivFbIcon = v.findViewById(R.id.iv_fb_icon);
        tvTitle = v.findViewById(R.id.tv_title);
        tvDetail = v.findViewById(R.id.tv_detail);
        btnColumn = v.findViewById(R.id.button_column);
        btn1 = v.findViewById(R.id.list_btn_1);
        btn2 = v.findViewById(R.id.list_btn_2);
    }
}
