package com.tortaria.game.fragments;

import com.tortaria.game.R;
import com.tortaria.game.activities.BgmActivity;
import com.tortaria.game.interfaces.BackPresseListener;

public abstract class FirstLevelFragment extends BgmFragment implements BackPresseListener {

    /**
     * Values returned by getLeftBtnMode and getRightBtnMode.
     */
    public static final int BTN_MODE_HIDE = 0;
    public static final int BTN_MODE_BACK = 1;
    public static final int BTN_MODE_CUSTOM = 2;

    public abstract int getLeftBtnMode();

    public int getLeftBtnImg() {
        return R.drawable.btn_back;
    }

    public abstract int getRightBtnMode();

    public int getRightBtnImg() {
        return R.drawable.btn_more;
    }

    @Override
    public int getBgmMode() {
        // Defaults to BGM_MODE_SONG_CONTINUE with the main theme. Subclasses override both for other music.
        return BgmActivity.BGM_MODE_SONG_CONTINUE;
    }

    @Override
    public int getBgmResId() {
        return R.raw.main_bgm;
    }

    @SuppressWarnings("EmptyMethod")
    public void leftBtnCustomAction() {
        // Empty implementation. Subclasses should override this as well as getLeftBtnMode & getLeftBtnImg
    }

    @SuppressWarnings("EmptyMethod")
    public void rightBtnCustomAction() {
        // Empty implementation. Subclasses should override this as well as getRightBtnMode & getRightBtnImg
    }

}
