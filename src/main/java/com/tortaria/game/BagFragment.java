/*
 * Wraps the bag card grid in a sheet and gives it one of three behaviours chosen by the mode
 * argument: browsing cards, changing the player avatar, or picking the avatar for a new account.
 * The inner grid reports clicks and load failures through InnerBagListener, and this fragment
 * turns them into a card detail view, an avatar update, or an add-player request. The hosting
 * activity must implement BagEventListener, which hears of a player being added, leaving avatar
 * change, or cancelled account creation. Back presses step from card detail to the grid before
 * leaving.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.SheetFragment;
import com.tortaria.game.interfaces.ApiReceiver;

import org.json.JSONObject;

public class BagFragment extends SheetFragment implements BagInnerFragment.InnerBagListener, ApiReceiver {
  private static final String ARG_MODE = "mode";

  static final int MODE_VIEW_CARD = 0;
  static final int MODE_CHANGE_AVATAR = 1;
  static final int MODE_NEW_ACCOUNT = 2;

  /**
   * Set in loadArguments; without arguments it stays 0, which is browsing mode.
   */
  int mode;

  private BagEventListener listener;

  /**
   * @param mode 0 for viewing mode, 1 for changing avatar, 2 for first time choosing avatar
   */
  public static BagFragment newInstance(int mode) {
    BagFragment fragment = new BagFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_MODE, mode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void loadArguments() {
    super.loadArguments();

    if (getArguments() != null) {
      mode = getArguments().getInt(ARG_MODE);
    }
  }

  @Override
  protected int getTitleImage() {
    switch (mode) {
      case MODE_CHANGE_AVATAR:
      case MODE_NEW_ACCOUNT:
        return R.drawable.text_choosechar;
      default:
        return R.drawable.text_backpack;
    }
  }

  @Override
  public int getLeftBtnMode() {
    return BTN_MODE_BACK;
  }

  @Override
  public int getRightBtnMode() {
    return BTN_MODE_HIDE;
  }

  private boolean longPressEnabled() {
    return mode != MODE_VIEW_CARD;
  }

  private int highlightMode() { //根據模式決定高亮的卡片
    return mode == MODE_NEW_ACCOUNT ? BagInnerFragment.HIGHLIGHT_MODE_NONE : BagInnerFragment.HIGHLIGHT_MODE_AVATAR; //新開帳號時沒有可事先選的卡片
  }

  @Override
  protected Fragment getInitialContent() {
    // In new-account mode the grid loads the starting cards instead of the bag; long press to view
    // a card is on in every mode except browsing.
    return BagInnerFragment.newInstance(longPressEnabled(), highlightMode(), mode == MODE_NEW_ACCOUNT);
  }

  @Override
  public void onAttachFragment(Fragment childFragment) {
    super.onAttachFragment(childFragment);
    // The inner fragment's listener is set here on each attach rather than passed as an argument,
    // so a recreated child gets it back.
    if (childFragment instanceof BagInnerFragment)
      ((BagInnerFragment) childFragment).listener = this;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof BagEventListener)
      listener = (BagEventListener) context;
    else
      throw new RuntimeException(context.toString()
          + " must implement BagEventListener");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onLoadingFailed() {
    if (listener != null)
      listener.onCancelCreateAccount();
  }

  @Override
  public void onCardClick(int position) {
    if (getContext() == null) return;
    Global instance = Global.getInstance(getContext());
    // The position indexes the shared bag list on Global, the same list the grid draws from.
    String cardSn = instance.bagList.optJSONObject(position).optString("card_sn");
    switch (mode) {
      case MODE_VIEW_CARD:
        embedChild(CardSlideFragment.newInstance(position));
        break;
      case MODE_CHANGE_AVATAR:
        instance.updatePlayerAvatar(cardSn, this, getActivity(), true);
        break;
      case MODE_NEW_ACCOUNT:
        // The chosen card is left on the shared Global instance as newAvatar before the add-player
        // call is made.
        instance.newAvatar = cardSn;
        instance.addPlayer(this, getActivity(), true);
        break;
    }
  }

  @Override
  public void apiSuccess(String apiName, JSONObject json) {
    if (getContext() == null) return;
    if (apiName.equals(getString(R.string.api_add_player)))
      if (listener != null)
        listener.onPlayerAdded();
  }

  @Override
  public void apiFailed(String apiName, final JSONObject json) {
    Context context = getContext();
    // A failure that arrives after the fragment is detached is dropped, as apiSuccess does.
    if (context == null) return;
    Global global = Global.getInstance(context);
    Runnable run = null;
    if (apiName.equals(getString(R.string.api_add_player)))
      run = () -> {
        if (json != null &&
            json.optString("code").equals("local_internet_error"))
          global.addPlayer(BagFragment.this, getActivity(), true);
        else if (listener != null)
          listener.onCancelCreateAccount();
      };
    DialogFactory.showErrorDialogJSON(getActivity(), json, run);
  }

  @Override
  public boolean onBackPressed() {
    Fragment current = getCurrentChild();
    if (current instanceof BagInnerFragment)
      if (listener != null) {
        if (mode == MODE_CHANGE_AVATAR)
          listener.onExitChangeAvatar();
        else if (mode == MODE_NEW_ACCOUNT)
          listener.onCancelCreateAccount();
        else
          return false;
        // Handled only in avatar and new-account modes; in browsing mode the press goes back to
        // the caller as unhandled.
        return true;
      } else
        return false;
    else if (current instanceof CardSlideFragment)
      embedChild(getInitialContent());
    else
      return false;

    return true;
  }

  public interface BagEventListener {
    void onPlayerAdded();

    void onExitChangeAvatar();

    void onCancelCreateAccount();
  }
}
