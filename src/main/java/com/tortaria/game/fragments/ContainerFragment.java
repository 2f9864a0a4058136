/*
 * Hosts one visible child fragment in a content frame chosen by subclasses. It refreshes UI tied
 * to the current child whenever a child attaches or the fragment is recreated.
 */
package com.tortaria.game.fragments;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortaria.game.ActivityMain;

import java.util.List;

public class ContainerFragment extends ArgumentFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty child manager means a fresh start, so the initial child is embedded; restored
        // children only need the UI refreshed.
        if (getChildFragmentManager().getFragments().isEmpty()) {
            embedInitialChild();
        } else {
            _updateChildDependentUI(null);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Passes the attaching child itself instead of looking up the current one.
        _updateChildDependentUI(childFragment);
    }

    protected Fragment getCurrentChild() {
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        // The last fragment in the manager's list counts as current; null when there is none.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    protected final void embedChild(Fragment f) {
        if (f == null) {
            return;
        }

        // Replace leaves only this child in the frame; commitAllowingStateLoss avoids the
        // exception that commit throws after state is saved.
        getChildFragmentManager().beginTransaction().replace(getContentFrame(), f).commitAllowingStateLoss();
    }

    protected final void embedInitialChild() {
        embedChild(getInitialChild());
    }

    private void _updateChildDependentUI(Fragment attachingChild) {
        Fragment currentChild = attachingChild != null ? attachingChild : getCurrentChild();

        if (currentChild == null) {
            return;
        }

        updateChildDependentUI(currentChild);
    }

    protected void updateChildDependentUI(final Fragment currentChild) {
        if (getActivity() instanceof ActivityMain) {
            ((ActivityMain) getActivity()).showAlertIfExists();
        }
    }

    @IdRes
    protected int getContentFrame() {
        return 0;
    }

    @Nullable
    protected Fragment getInitialChild() {
        // With frame 0 and this null default, the base class embeds nothing, because embedChild
        // returns on null.
        return null;
    }

}
