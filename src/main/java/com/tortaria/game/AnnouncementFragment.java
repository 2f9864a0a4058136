/*
 * Sheet screen for the announcement board: it supplies the inner announcement list as initial
 * content, a title image, a back button on the left and no right button, and returns false from
 * onBackPressed.
 */
package com.tortaria.game;

import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

public class AnnouncementFragment extends SheetFragment {
  public static AnnouncementFragment newInstance() {
    return new AnnouncementFragment();
  }

  @Override
  protected Fragment getInitialContent() {
    return AnnouncementInnerFragment.newInstance();
  }

  @Override
  protected int getTitleImage() {
    return R.drawable.text_announce_board;
  }

  @Override
  public int getLeftBtnMode() {
    return BTN_MODE_BACK;
  }

  @Override
  public int getRightBtnMode() {
    return BTN_MODE_HIDE;
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }
}
