/*
 * A friend sheet that starts with FriendInnerFragment and switches to a FriendListFragment in add
 * or accept mode when the inner fragment calls goToSpecificList. While resumed, it listens for a
 * local FRIEND_LIST_UPDATED broadcast and resets to the inner fragment when one arrives. The title
 * image follows the current child. Back from a list returns to the inner fragment; otherwise, when
 * the sheet was opened from HP, the hosting activity is asked to go back there.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.fragments.SheetFragment;

public class FriendFragment extends SheetFragment implements FriendInnerFragment.OuterFragment {

    private static final String ARG_FROM_HP = "from_hp";

    /**
     * Read in loadArguments and stays false when there are no arguments; it decides whether back
     * returns to the HP screen.
     */
    private boolean fromHp;
    /**
     * Non-null only between onResume and onPause, so it is registered while the sheet is in the
     * foreground.
     */
    private FriendListChangeReceiver friendListChangeReceiver;

    private FriendEventListener listener;

    public interface FriendEventListener {
        void backToHpFromFriend();
    }

    public static FriendFragment newInstance(boolean fromHp) {
        FriendFragment fragment = new FriendFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_HP, fromHp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any matching broadcast swaps back to the initial child, discarding an open friend list.
     */
    private class FriendListChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            embedInitialChild();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getContext() == null) {
            return;
        }

        // The null check skips unregistering when onResume returned early and never registered a
        // receiver.
        if(friendListChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(friendListChangeReceiver);
            friendListChangeReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() == null) {
            return;
        }

        // A fresh receiver is made on each resume and released in onPause.
        friendListChangeReceiver = new FriendListChangeReceiver();

        IntentFilter intentFilter = new IntentFilter("com.tortaria.game.FRIEND_LIST_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(friendListChangeReceiver, intentFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting activity must implement FriendEventListener; attaching to any other context
        // throws at once.
        if (!(context instanceof FriendEventListener)) {
            throw new RuntimeException(context.toString() + " must implement FriendEventListener");
        }

        listener = (FriendEventListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();

        if (getArguments() != null) {
            fromHp = getArguments().getBoolean(ARG_FROM_HP);
        }
    }

    @Override
    protected int getTitleImage() {
        return getTitleImage(getCurrentChild());
    }

    /**
     * A null child or an unknown child type gets the plain friend title; a list child picks its
     * title from its mode.
     */
    private int getTitleImage(Fragment child) {
        if (child == null) {
            return R.drawable.text_friend;
        }

        if (child instanceof FriendInnerFragment) {
            return R.drawable.text_friend;
        } else if (child instanceof FriendListFragment) {
            switch (((FriendListFragment) child).getMode()) {
                case FriendListFragment.MODE_ADD_FRIEND:
                    return R.drawable.text_add_friend;
                case FriendListFragment.MODE_ACCEPT_FRIEND:
                    return R.drawable.text_accept_friend;
                default:
                    return R.drawable.text_friend;
            }
        }

        return R.drawable.text_friend;
    }

    @Override
    protected void updateChildDependentUI(Fragment fragment) {
        super.updateChildDependentUI(fragment);

        // The title follows the fragment passed in, not the one getCurrentChild returns.
        ivTitle.setImageResource(getTitleImage(fragment));
    }

    @Override
    protected Fragment getInitialContent() {
        return FriendInnerFragment.newInstance();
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
        // From a list, back returns to the inner fragment and is consumed.
        if (getCurrentChild() instanceof FriendListFragment) {
            embedInitialChild();
            return true;
        } else if (fromHp) {
            // If opened from HP but no listener is attached, control falls through to return
            // false.
            if(listener != null) {
                listener.backToHpFromFriend();
                return true;
            }
        }

        // Returning false leaves the back press for the host to handle.
        return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Wires the inner fragment to this sheet so its goToSpecificList calls arrive here.
        if (fragment instanceof FriendInnerFragment) {
            ((FriendInnerFragment) fragment).outerFragment = this;
        }
    }

    @Override
    public void goToSpecificList(int mode) {
        embedChild(FriendListFragment.newInstance(mode));
    }
}
