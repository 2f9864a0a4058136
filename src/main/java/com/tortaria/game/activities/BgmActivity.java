package com.tortaria.game.activities;

import com.tortaria.game.Global;
import com.tortaria.game.R;

public abstract class BgmActivity extends BasicActivity {

    /**
     * NO_CHANGE has no case in startBgm, so it leaves playback as it is.
     */
    public static final int BGM_MODE_NO_CHANGE = 0;
    /**
     * play song without restarting it
     */
    public static final int BGM_MODE_SONG_CONTINUE = 1;
    /**
     * play music from beginning
     */
    public static final int BGM_MODE_SONG_RESTART = 2;
    /**
     * pause song
     */
    public static final int BGM_MODE_PAUSE = 3;
    /**
     * stop song
     */
    public static final int BGM_MODE_STOP = 4;

    protected abstract int getBgmResId();

    /**
     * check music is disabled in local storage or not
     * if it's not disabled, start bgm based on `getBgmMode`
     */
    protected void startBgm() {
        // With music off, every mode is skipped, including pause and stop.
        if (Global.getInstance(this).getLocalStorage()
                .getBoolean(getString(R.string.key_music_off), false))
            return;

        int mode = getBgmMode();
        switch (mode) {
            case BGM_MODE_PAUSE:
                Global.getInstance(this).pauseBgm();
                break;
            case BGM_MODE_STOP:
                Global.getInstance(this).stopBgm();
                break;
            case BGM_MODE_SONG_CONTINUE:
                Global.getInstance(this).playBgm(getBgmResId(), false);
                break;
            case BGM_MODE_SONG_RESTART:
                Global.getInstance(this).playBgm(getBgmResId(), true);
                break;
        }
    }

    protected abstract int getBgmMode();

    /**
     * pause bgm player
     */
    protected void pauseBgm() {
        Global.getInstance(this).pauseBgm();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This always pauses, whatever the music-off flag says. onResume applies the mode again.
        pauseBgm();
    }

    @Override
    protected void onResume() {
        super.onResume();

        startBgm();
    }
}
