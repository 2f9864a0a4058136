/*
 * Sheet whose only content is a free card draw, with both side buttons hidden and the login reward
 * title image. Back press is consumed by returning true and shows a message instead of leaving the
 * sheet.
 */
package com.tortaria.game;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.SheetFragment;

public class LoginRewardFragment extends SheetFragment {
  public static LoginRewardFragment newInstance() {
    return new LoginRewardFragment();
  }

  @Override
  protected Fragment getInitialContent() {
    return DrawCardFragment.newInstance(DrawCardFragment.MODE_FREE_CARD);
  }

  @Override
  public boolean onBackPressed() {
    DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.receiving_login_reward), null);
    return true;
  }

  @Override
  public int getLeftBtnMode() {
    return BTN_MODE_HIDE;
  }

  @Override
  public int getRightBtnMode() {
    return BTN_MODE_HIDE;
  }

  @Override
  protected int getTitleImage() {
    return R.drawable.text_login_reward;
  }
}
