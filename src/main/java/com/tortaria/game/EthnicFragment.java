/*
 * A container screen that picks its first child (score, boss list, level list or checkpoint list)
 * from one-shot flags on outerFragment and from Global state. It then swaps between the checkpoint
 * and level lists when those children ask. The title image comes from the current island's
 * host_text in castle mode, or from Global.ethnicBody otherwise. A back press goes to the child
 * first. If the child does not handle it, the island or ethnic list is reloaded through Global,
 * and apiSuccess for that load tells outerFragment to navigate back. onAttachFragment wires child
 * listeners and picks the right-hand button type.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;
import com.tortaria.game.libs.AppResource;

import org.json.JSONObject;

public class EthnicFragment extends ContainerFragment implements ApiReceiver, BackPresseListener, CheckpointListFragment.CheckpointListListener, LevelListFragment.LevelListListener {

    /**
     * Host callbacks; every use below checks for null, and onDetach clears the field.
     */
    OuterFragment outerFragment;

    /**
     * Layer and score flags are read and then consumed, so each affects only one choice of initial
     * child.
     */
    public interface OuterFragment {
        void backToCountryFromCastle();

        int getInitLayer();

        void consumeInitLayer();

        boolean isShowScore();

        void consumeShowScore();

        void shouldChangeRightBtnType(int type);

        void backToIslandFromEthnic();
    }

    boolean isShowingScore() {
        return getCurrentChild() instanceof ScoreFragment;
    }

    /**
     * Does nothing unless the score screen is the current child.
     */
    void setFriendHidden(boolean hidden) {
        Fragment f = getCurrentChild();
        if (f instanceof ScoreFragment) {
            ((ScoreFragment) f).setFriendHidden(hidden);
        }
    }

    public static EthnicFragment newInstance() {
        return new EthnicFragment();
    }

    @Override
    protected int getContentFrame() {
        return R.id.frame_main;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ethnic, container, false);

        ImageView ivTitle = v.findViewById(R.id.iv_title);
        Global global = Global.getInstance(inflater.getContext());

        // Stays empty when no island or ethnic data is present, and is passed to AppResource
        // unchanged.
        String titlePic = "";

        if(global.isInCastle()) {
            JSONObject islandData = global.getCurrentIsland();
            if(islandData != null) {
                titlePic = islandData.optString("host_text");
            }
        } else {
            if(global.ethnicBody != null) {
                titlePic = global.ethnicBody.optString("ethnic_text");
            }
        }

        ivTitle.setImageDrawable(AppResource.getDrawableFromAssets(inflater.getContext(), titlePic));

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        outerFragment = null;
    }

    @Override
    protected Fragment getInitialChild() {

        if (getContext() == null) {
            return null;
        }

        if (outerFragment == null) {
            return null;
        }

        // The score flag takes precedence over boss stage and layer, and is consumed at once so
        // the score shows only once.
        if (outerFragment.isShowScore()) {
            outerFragment.consumeShowScore();
            return ScoreFragment.newInstance();
        } else {

            Global global = Global.getInstance(getContext());

            // Returning here skips consumeInitLayer, so the layer flag survives a boss-stage
            // start.
            if(global.isInBossStage()) {
                return BossListFragment.newInstance();
            }

            boolean shouldInitWithLevelList = false;

            // layer 5 is the level list
            if (outerFragment.getInitLayer() == 5) {
                shouldInitWithLevelList = true;
            }

            // Consumed whatever its value; for example, layer 3 yields the checkpoint list and is
            // still cleared.
            outerFragment.consumeInitLayer();
            return shouldInitWithLevelList ? LevelListFragment.newInstance() : CheckpointListFragment.newInstance();
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // The score child gets the share button. Every other child gets settings, and list
        // children also get this fragment as their listener; the boss list gets no listener.
        if (childFragment instanceof ScoreFragment) {
            if (outerFragment != null) {
                outerFragment.shouldChangeRightBtnType(IslandFragment.RIGHT_BTN_SHARE);
            }
        } else {
            if (outerFragment != null) {
                outerFragment.shouldChangeRightBtnType(IslandFragment.RIGHT_BTN_SETTINGS);
            }

            if (childFragment instanceof CheckpointListFragment) {
                ((CheckpointListFragment) childFragment).listener = this;
            } else if (childFragment instanceof LevelListFragment) {
                ((LevelListFragment) childFragment).listener = this;
            }
        }
    }

    @Override
    public boolean onBackPressed() {

        // The child gets the first chance; if it consumes the back press, nothing else happens.
        if (getCurrentChild() instanceof BackPresseListener && ((BackPresseListener) getCurrentChild()).onBackPressed()) {
            return true;
        } else {
            if(getContext() == null) {
                // Reports the press as handled even when detached, so nothing navigates.
                return true;
            }

            Global global = Global.getInstance(getContext());

            // Navigation waits for the list to load; apiSuccess performs the actual move back.
            if(global.isInCastle()) {
                global.loadIslandList(this, getActivity(), true);
            } else {
                global.loadEthnicList(this, getActivity(), true);
            }

            // Every branch returns true, so this fragment never lets the back press reach its
            // host.
            return true;
        }
    }

    @Override
    public void apiSuccess(@NonNull String apiName, @NonNull JSONObject response) {
        if (getContext() == null) {
            return;
        }

        // Responses are matched by their API-name string resource; other names are ignored.
        if (apiName.equals(getString(R.string.api_get_island_list))) {
            if(outerFragment != null) {
                outerFragment.backToCountryFromCastle();
            }
        } else if(apiName.equals(getString(R.string.api_get_ethnic_list))) {
            if(outerFragment != null) {
                outerFragment.backToIslandFromEthnic();
            }
        }
    }

    @Override
    public void apiFailed(@NonNull String apiName, JSONObject errorJSON) {
        // Any failure, including a failed list reload after a back press, only shows an error
        // dialog.
        DialogFactory.showErrorDialogJSON(getActivity(), errorJSON, null);
    }

    @Override
    public void goToLevelListFromEthnic() {
        embedChild(LevelListFragment.newInstance());
    }

    @Override
    public void backToCheckpointList() {
        embedChild(CheckpointListFragment.newInstance());
    }
}
