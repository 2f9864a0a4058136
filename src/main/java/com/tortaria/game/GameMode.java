package com.tortaria.game;

/**
 * 1. Drag
 * 2. Click KK first
 * 3. Click tone first
 */

public enum GameMode {
    /**
     * Click modes both take two taps and differ only in which comes first.
     */
    DRAG,
    CLICK_KK_FIRST, // 1st click with KK --> 2nd click with tone
    CLICK_TONE_FIRST // 1st click with tone --> 2nd click with KK
}
