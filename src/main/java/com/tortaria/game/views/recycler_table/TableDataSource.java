package com.tortaria.game.views.recycler_table;

import androidx.annotation.ColorInt;

/**
 * Supplies what each table row shows and handles taps on it. row is an adapter position from 0 to
 * getRowCount() - 1.
 */
public interface TableDataSource {
    // number of rows
    int getRowCount();

    // text of tag & content
    String getTagText(int row);
    String getContentText(int row);

    // background color of tag, content
    @ColorInt
    int getTagBgColor(int row);
    @ColorInt
    int getContentBgColor(int row);

    // text color of tag, content
    @ColorInt
    int getTagTextColor(int row);
    @ColorInt
    int getContentTextColor(int row);

    void onRowClick(int row);
}
