/*
 * Sheet that hosts the player profile in one of two modes read from its arguments: viewing an
 * existing profile, or setting up a new account. The hosting activity must implement
 * ProfileEventListener, or onAttach throws. The inner ProfileInnerFragment gets this sheet as its
 * OuterFragment when it attaches, and reads the mode and the listener through it. In new-account
 * mode both header buttons are hidden and back enters the world map. In view mode the right button
 * shares a snapshot of the page.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;
import com.tortaria.game.libs.ViewSnapshot;

import java.util.Objects;

public class ProfileFragment extends SheetFragment implements ProfileInnerFragment.OuterFragment {
    static final int MODE_VIEW_PROFILE = 0;
    static final int MODE_NEW_ACCOUNT = 1;
    private static final String ARG_MODE = "mode";
    /**
     * Stays 0, which is MODE_VIEW_PROFILE, when no arguments were set.
     */
    public int mode;

    public ProfileEventListener listener;

    public static ProfileFragment newInstance(int mode) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if (getArguments() != null)
            mode = getArguments().getInt(ARG_MODE);
    }

    @Override
    protected Fragment getInitialContent() {
        return ProfileInnerFragment.newInstance();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Links the child back to this sheet, so its refreshViews can read the mode and its
        // buttons can reach the listener.
        if (childFragment instanceof ProfileInnerFragment)
            ((ProfileInnerFragment) childFragment).outerFragment = this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is the only source of the listener, so a host without it fails at attach
        // time instead of on a later tap.
        if (context instanceof ProfileEventListener)
            listener = (ProfileEventListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement ProfileEventListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the inner page's listener lookups return null once this sheet is
        // detached.
        listener = null;
    }

    public int getLeftBtnMode() {
        return mode == MODE_VIEW_PROFILE ? BTN_MODE_BACK : BTN_MODE_HIDE;
    }

    public int getRightBtnMode() {
        return mode == MODE_VIEW_PROFILE ? BTN_MODE_CUSTOM : BTN_MODE_HIDE;
    }

    public void rightBtnCustomAction() {
        if (getContext() != null) {
            Fragment child = getCurrentChild();
            if (child instanceof ProfileInnerFragment) {
                ProfileInnerFragment inner = (ProfileInnerFragment) child;
                // The id block is hidden only while the snapshot is taken and is shown again right
                // after, so the shared image leaves out the player id. requireNonNull throws if
                // the sheet has no view.
                inner.setIdHidden(true);
                Global.getInstance(getContext()).shareImage(getActivity(), ViewSnapshot.getSnapshot(Objects.requireNonNull(getView())), getString(R.string.share_profile));
                inner.setIdHidden(false);
            }
        }
    }

    public int getRightBtnImg() {
        return R.drawable.btn_share;
    }

    public boolean onBackPressed() {
        // In new-account mode, back is consumed and acts like entering the world map. In view
        // mode, false hands the key back.
        if (mode == MODE_NEW_ACCOUNT) {
            if (listener != null)
                listener.enterWorldMapClicked();
        } else
            return false;

        return true;
    }

    protected int getTitleImage() {
        return R.drawable.text_personal_info;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public ProfileEventListener getProfileEventListener() {
        return listener;
    }

    public interface ProfileEventListener {
        void changeAvatarClicked();

        void enterWorldMapClicked();
    }
}
