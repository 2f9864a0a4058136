/*
 * Shows the team-building sheet with a back button and the backpack title, holding a
 * TeamInnerFragment as content. Creating it clears the shared ability selection in Global, so each
 * new team page starts empty. Back presses are handed to the host activity. That activity must
 * implement TeamFragmentListener, or attaching fails.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

public class TeamFragment extends SheetFragment {

    public TeamFragmentListener listener;

    public interface TeamFragmentListener {
        void backFromTeamPage();
    }

    public TeamFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TeamFragment.
     */
    public static TeamFragment newInstance() {
        return new TeamFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() == null) {
            return;
        }

        Global.getInstance(getContext()).abilities.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TeamFragmentListener) {
            listener = (TeamFragmentListener) context;
        } else {
            // Failing at attach exposes a host without the listener at once, not on the first back
            // press.
            throw new RuntimeException(context.toString()
                    + " must implement TeamFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the sheet keeps no reference to its former host.
        listener = null;
    }

    @Override
    protected Fragment getInitialContent() {
        return TeamInnerFragment.newInstance();
    }

    @Override
    public boolean onBackPressed() {
        if (listener != null) {
            listener.backFromTeamPage();
        }
        // Returns true whether or not a listener was set.
        return true;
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
    protected int getTitleImage() {
        return R.drawable.text_backpack;
    }
}
