package com.tortaria.game.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortaria.game.R;
import com.tortaria.game.fragments.BgmFragment;

import java.util.List;

/**
 * activity that contains main layout, and subsequent fragment,
 * provides some key action to let subclass same with fragment
 */
public abstract class ContainerActivity extends BgmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        // An empty manager means a fresh start. After recreation the manager restores the
        // fragments itself, and embedding again would replace them, so only the UI is refreshed.
        if (getSupportFragmentManager().getFragments().isEmpty()) {
            embedInitialContent();
        } else {
            // fragments already present, so manually update ui for the current one
            _updateContentBasedUI(null);
        }
    }

    @Override
    protected int getBgmMode() {
        // The current fragment decides the music only if it is a BgmFragment. Otherwise the main
        // song continues.
        if (getCurrentFragment() instanceof BgmFragment) {
            return ((BgmFragment) getCurrentFragment()).getBgmMode();
        }

        return BGM_MODE_SONG_CONTINUE; // default mode
    }

    @Override
    protected int getBgmResId() {
        if (getCurrentFragment() instanceof BgmFragment) {
            return ((BgmFragment) getCurrentFragment()).getBgmResId();
        }

        return R.raw.main_bgm; // default bgm
    }

    /**
     * when fragment attached to activity,
     * activity will update ui based on fragment
     *
     * @param attachingFragment the fragment that just attached to activity
     */
    private void _updateContentBasedUI(Fragment attachingFragment) {
        // Null means "use the current fragment". Nothing happens when there is none.
        if (attachingFragment == null) {
            attachingFragment = getCurrentFragment();
        }

        if (attachingFragment == null) {
            return;
        }

        updateContentBasedUI(attachingFragment);
    }

    /**
     * update UI based on fragment
     *
     * @param fragment the fragment that attached to activity
     */
    protected abstract void updateContentBasedUI(@NonNull Fragment fragment);

    /**
     * get main content layout id
     *
     * @return main content layout id
     */
    protected abstract int getLayoutId();

    /**
     * get frame id to contain fragment
     *
     * @return frame id to contain fragment
     */
    protected abstract int getFrameId();

    /**
     * embedding specific fragment into layout
     *
     * @param fragment the fragment to embed
     */
    protected final void embedFragment(Fragment fragment) {
        // replace removes whatever occupies the frame. State loss is allowed, so the change is not
        // lost after state is saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getFrameId(), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * embedding first fragment into layout
     */
    protected final void embedInitialContent() {
        embedFragment(getInitialFragment());
    }

    /**
     * get initial fragment to embed into layout by default
     *
     * @return initial fragment
     */
    protected abstract Fragment getInitialFragment();

    /**
     * get current fragment placed into layout
     *
     * @return current fragment placed into layout
     */
    @Nullable
    protected final Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.isEmpty())
            return null;

        // The last entry of getFragments() is treated as the current fragment.
        return fragments.get(fragments.size() - 1);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Runs on every fragment attach, including restores, so the UI and the music follow each
        // fragment change.
        _updateContentBasedUI(fragment);

        // update bgm mode as fragment attached
        startBgm();
    }
}
