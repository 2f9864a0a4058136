/*
 * Shows an energy sheet whose content is HpInnerFragment, with a back button on the left and the
 * right button hidden. The host must implement HpEventListener, and the sheet passes that listener
 * on to its inner fragment.
 */
package com.tortaria.game;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

public class HpFragment extends SheetFragment implements HpInnerFragment.OuterFragment {

    private HpEventListener listener;

    public static HpFragment newInstance() {
        return new HpFragment();
    }

    @Override
    protected Fragment getInitialContent() {
        return HpInnerFragment.newInstance();
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_energy;
    }

    @Override
    public int getLeftBtnMode() {
        return BTN_MODE_BACK;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public int getRightBtnMode() {
        return BTN_MODE_HIDE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener throws a RuntimeException.
        if (context instanceof HpEventListener) {
            listener = (HpEventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement HpEventListener");
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        ((HpInnerFragment) childFragment).outerFragment = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so getEventListener returns null afterwards.
        listener = null;
    }

    @Override
    public HpEventListener getEventListener() {
        return listener;
    }

    public interface HpEventListener {
        void goToFriendFromHp();
    }
}
