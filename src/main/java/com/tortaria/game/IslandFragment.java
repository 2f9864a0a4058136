/*
 * Shows the island screen, setting its title image and background from Global's current island and
 * country, and hosts either an EthnicFragment or an EthnicListFragment as its child. The initLayer
 * and showScore arguments pick the first child, and both children are wired back to this fragment
 * as they attach so they can switch to each other through embedChild. Children read those
 * arguments and then consume them, which writes layer 3 and false into both the fields and the
 * arguments bundle, so a later loadArguments reads the consumed values. The right toolbar button
 * follows the current child, and each change asks the host activity, which onAttach requires to be
 * an IslandEventListener, to redraw its buttons. Back presses go to the child first, otherwise the
 * island list is reloaded and a successful reply sends the host back to the country screen.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.FirstLevelFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.libs.ViewSnapshot;

import org.json.JSONObject;

public class IslandFragment extends FirstLevelFragment
        implements ApiReceiver, EthnicFragment.OuterFragment, EthnicListFragment.EthnicListListener {

    /**
     * Bundle keys read by loadArguments and rewritten by resetInitLayer and cancelShowScore.
     */
    private static final String ARG_INIT_LAYER = "init_layer";
    private static final String ARG_SHOW_SCORE = "show_score";

    /**
     * Values held in rightBtnType; the two package-visible ones can be passed in from other
     * classes through shouldChangeRightBtnType.
     */
    private static final int RIGHT_BTN_HIDE = 0;
    static final int RIGHT_BTN_SETTINGS = 1;
    static final int RIGHT_BTN_SHARE = 2;

    private int initLayer;//第一次加载哪一层的内容
    private boolean showScore;//是否显示大家成绩
    /**
     * Defaults to 0, that is RIGHT_BTN_HIDE, until a child attaches or asks for a change.
     */
    private int rightBtnType;
    private IslandEventListener listener;

    @Override
    public void loadArguments() {
        super.loadArguments();
        // Without arguments both fields keep their defaults, 0 and false, so getInitialChild falls
        // through to the ethnic list.
        if (getArguments() != null) {
            initLayer = getArguments().getInt(ARG_INIT_LAYER);
            showScore = getArguments().getBoolean(ARG_SHOW_SCORE);
        }
    }

    private void resetInitLayer() {
        if (getArguments() != null) {
            // Writing into the bundle as well as the field keeps a later loadArguments from
            // bringing back the old layer.
            getArguments().putInt(ARG_INIT_LAYER, 3);
        }
        initLayer = 3;
    }

    private void cancelShowScore() {
        if (getArguments() != null) {
            getArguments().putBoolean(ARG_SHOW_SCORE, false);
        }
        showScore = false;
    }

    public static IslandFragment newInstance(int initLayer, boolean showScore) {
        IslandFragment fragment = new IslandFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INIT_LAYER, initLayer);
        args.putBoolean(ARG_SHOW_SCORE, showScore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_island, container, false);

        ImageView iv = (ImageView) view.findViewById(R.id.iv_title);

        Global global = Global.getInstance(inflater.getContext());
        JSONObject currentIsland = global.getCurrentIsland();
        // With no island selected the normal back handling runs and no view is returned.
        if (currentIsland == null) {
            onBackPressed();
            return null;
        }
        iv.setImageDrawable(AppResource.getDrawableFromAssets(inflater.getContext(),
                currentIsland.optString("island_text")));

        JSONObject currentCountry = global.getCurrentCountry();
        view.setBackground(AppResource.getDrawableFromAssets(inflater.getContext(), currentCountry.optString("bg_pic")));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time instead of at the first callback if the host cannot receive island
        // events.
        if(context instanceof IslandEventListener) {
            listener = (IslandEventListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IslandEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every listener call below checks for null, so callbacks that arrive after detach do
        // nothing.
        listener = null;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Each child gets its back reference as it attaches, before it can call into this
        // fragment.
        if (childFragment instanceof EthnicListFragment) {
            ((EthnicListFragment) childFragment).listener = this;
        } else if (childFragment instanceof EthnicFragment) {
            ((EthnicFragment) childFragment).outerFragment = this;
        }
    }

    @Override
    protected Fragment getInitialChild() {
        // Examples: showScore true gives EthnicFragment for any layer; layer 4 or 5 gives
        // EthnicFragment; layer 3 does so only while in the castle; layer 2, or layer 3 outside
        // the castle, gives the list and resets the layer to 3.
        boolean gotoEthnic = false;
        if (showScore) {
            gotoEthnic = true;
        } else if ((initLayer == 4) || (initLayer == 5)) {
            gotoEthnic = true;
        } else if (initLayer == 3) {

            Context context = getContext();
            //层级 3 只有在城堡里时才直接进入 ethnic
            if (context != null && Global.getInstance(context).isInCastle()) {
                gotoEthnic = true;
            }
        }
        if (gotoEthnic) {
            return EthnicFragment.newInstance();
        } else {
            resetInitLayer();
            return EthnicListFragment.newInstance();
        }
    }

    @Override
    public int getLeftBtnMode() {
        return BTN_MODE_BACK;
    }

    @Override
    public int getRightBtnImg() {
        // Hide and settings share the same image; the hide case never shows it because
        // getRightBtnMode returns BTN_MODE_HIDE.
        return rightBtnType == RIGHT_BTN_SHARE ? R.drawable.btn_share : R.drawable.btn_more;
    }

    @Override
    public int getRightBtnMode() {
        return rightBtnType == RIGHT_BTN_HIDE ? BTN_MODE_HIDE : BTN_MODE_CUSTOM;
    }

    @Override
    public void rightBtnCustomAction() {
        if (rightBtnType == RIGHT_BTN_SETTINGS) {
            DialogFactory.showWordSettingDialog(getActivity());
        } else if (rightBtnType == RIGHT_BTN_SHARE) {

            Context context = getContext();
            if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
                return;
            }

            Fragment fragment = getCurrentChild();
            // Friend content is hidden and the snapshot is deferred to a later message on this
            // thread's looper, after setFriendHidden(true) has returned; friends are shown again
            // once the image has been handed to shareImage.
            if ((fragment instanceof EthnicFragment) && (getView() != null)) {
                final EthnicFragment ethnicFragment = ((EthnicFragment) fragment);
                ethnicFragment.setFriendHidden(true);

                new Handler().post(() -> {
                    Global.getInstance(getContext()).shareImage(getActivity(), ViewSnapshot.getSnapshot(getView())
                            , getString(R.string.share_score));
                    ethnicFragment.setFriendHidden(false);
                });
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        Fragment child = getCurrentChild();
        // The child gets the first chance to handle the back press; only if it declines does this
        // fragment leave the island.
        if(child instanceof BackPresseListener && ((BackPresseListener) child).onBackPressed()) {
            //handled
            return true;
        }

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            // The press is reported as consumed even when nothing can be done without a context.
            return true;
        }

        // This fragment is passed as the receiver, so the reply comes back through apiSuccess or
        // apiFailed.
        Global.getInstance(context).loadIslandList(this, getActivity(), true);
        return true;
    }

    @Override
    public void apiSuccess(String action, JSONObject response) {

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return;
        }

        // Only the island-list reply triggers navigation back to the country screen; other actions
        // are ignored here.
        if (action.equals(getString(R.string.api_get_island_list))) {
            if (listener != null) {
                listener.backToCountryFromIsland();
            }
        }
    }

    @Override
    public void apiFailed(String action, JSONObject response) {
        // Any failed request shows the error dialog, whatever the action.
        DialogFactory.showErrorDialogJSON(getActivity(), response, null);
    }

    @Override
    protected void updateChildDependentUI(Fragment child) {
        super.updateChildDependentUI(child);

        // A scoring EthnicFragment gets share, a non-scoring one gets settings, and any other
        // child hides the button.
        if (child instanceof EthnicFragment) {
            rightBtnType = ((EthnicFragment) child).isShowingScore() ? RIGHT_BTN_SHARE : RIGHT_BTN_SETTINGS;
        } else {
            rightBtnType = RIGHT_BTN_HIDE;
        }
        if (listener != null) {
            listener.requestUpdateLeftRightBtn(this);
        }
    }

    @Override
    public void backToCountryFromCastle() {
        if (listener != null) {
            listener.backToCountryFromIsland();
        }
    }

    //ethnic -> ethnic list
    @Override
    public void backToIslandFromEthnic() {
        // Replaces the ethnic child with a fresh list; initLayer and showScore are left as they
        // are.
        embedChild(EthnicListFragment.newInstance());
    }

    @Override
    public int getInitLayer() {
        return initLayer;
    }

    @Override
    public boolean isShowScore() {
        return showScore;
    }

    @Override
    public void consumeInitLayer() {
        resetInitLayer();
    }

    @Override
    public void consumeShowScore() {
        cancelShowScore();
    }

    @Override
    public void shouldChangeRightBtnType(int type) {

        rightBtnType = type;

        if (listener != null) {
            listener.requestUpdateLeftRightBtn(this);
        }
    }

    @Override
    protected int getContentFrame() {
        return R.id.content_frame;
    }

    //ethnic list -> ethnic
    @Override
    public void goToEthnicFromEthnicList() {
        embedChild(EthnicFragment.newInstance());
    }

    /**
     * Must be implemented by the activity this fragment attaches to.
     */
    public interface IslandEventListener {
        void backToCountryFromIsland();
        void requestUpdateLeftRightBtn(IslandFragment fragment);
    }
}
