package com.tortaria.game;

/**
 * UNKNOWN is declared first, so its ordinal is 0.
 */
public enum KkColumnType {
    COLUMN_TYPE_UNKNOWN,
    COLUMN_TYPE_SPLIT_LINE,//这一列是 - 分割线
    COLUMN_TYPE_KK_ONLY,//这一列只含有 kk 音标
    COLUMN_TYPE_KK_AND_TONE,//这一列既有 kk 音标 还有 音调
}
