/*
 * Base fragment that calls the overridable loadArguments hook from both onAttach and onCreate, so
 * subclasses can fill fields from their arguments before views are created.
 */
package com.tortaria.game.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class ArgumentFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        loadArguments();
    }

    /**
     * Runs twice per creation, first from onAttach and then from onCreate, so overrides must
     * tolerate repeats.
     */
    @SuppressWarnings("WeakerAccess")
    public void loadArguments() {
        // Empty implementation, subclasses can override this.
    }

}
