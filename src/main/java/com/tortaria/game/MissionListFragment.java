/*
 * Shows the daily mission list in a sheet whose initial content is a MissionListInnerFragment. The
 * left header button acts as back, and the right custom button opens the word-setting dialog.
 */
package com.tortaria.game;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.SheetFragment;

public class MissionListFragment extends SheetFragment {
    public static MissionListFragment newInstance() {
        return new MissionListFragment();
    }

    @Override
    protected Fragment getInitialContent() {
        return MissionListInnerFragment.newInstance();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back key to the sheet's default handling.
        return false;
    }

    @Override
    public int getLeftBtnMode() {
        return BTN_MODE_BACK;
    }

    @Override
    public int getRightBtnMode() {
        return BTN_MODE_CUSTOM;
    }

    @Override
    public void rightBtnCustomAction() {
        DialogFactory.showWordSettingDialog(getActivity());
    }

    protected int getTitleImage() {
        return R.drawable.text_daily_mission;
    }
}
