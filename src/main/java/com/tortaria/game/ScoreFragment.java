/*
 * Result screen after a stage is passed: it shows the earned stars and score from Global and hosts
 * FriendScoreFragment in frame_friend_score. On creation it either plays a pending transfer video
 * or goes straight to the reward chain, and the video's result enters that chain too. The chain
 * shows a diamond dialog, then a card dialog, each clearing its Global field before recursing, and
 * finally runs an optional completion. The retry and next buttons send local broadcasts to
 * ActivityMain, and setFriendHidden swaps the friend list for a single row with the player's own
 * score, then back again.
 */
package com.tortaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreFragment extends ContainerFragment implements View.OnClickListener, ApiReceiver, BackPresseListener {
    /**
     * Star views in display order. updateUI lights the first g.star of them.
     */
    private static final int[] STAR_ID = {R.id.iv_star_1, R.id.iv_star_2, R.id.iv_star_3};
    private ImageView[] ivStars;
    private TextView tvScore;
    /**
     * Holds the real friend list while setFriendHidden(true) shows only the player's own row, and
     * is null otherwise.
     */
    private JSONArray tempFriendScores;

    @Override
    protected int getContentFrame() {
        return R.id.frame_friend_score;
    }

    @Override
    protected Fragment getInitialChild() {
        return FriendScoreFragment.newInstance();
    }

    public static ScoreFragment newInstance() {
        return new ScoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() == null)
            return;
        Global g = Global.getInstance(getContext());
        // The pass sound plays only on this no-video path. The video is played once and cleared
        // right away, so a recreated fragment goes straight to the reward chain.
        if (g.transferVideo == null || g.transferVideo.isEmpty()) {
            showReward(() -> g.playSound(R.raw.pass_sound));
        } else {
            g.showVideo(getActivity(), g.transferVideo, false, false);
            g.transferVideo = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_score, container, false);

        // The array is sized from STAR_ID, so adding a star id needs no other change here.
        ivStars = new ImageView[STAR_ID.length];
        for (int i = 0; i < STAR_ID.length; ++i)
            ivStars[i] = v.findViewById(STAR_ID[i]);

        tvScore = v.findViewById(R.id.tv_score);

        // Runs after the star and score views are found, because updateUI writes into them.
        updateUI();

        ImageButton btnRetry = v.findViewById(R.id.btn_retry);
        ImageButton btnNext = v.findViewById(R.id.btn_next);

        btnRetry.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The transfer video's result reruns the reward chain, without the pass sound.
            case Global.REQUEST_VIDEO:
                showReward(null);
                break;
        }
    }

    private void updateUI() {
        if (getContext() == null)
            return;
        Global g = Global.getInstance(getContext());

        // g.star must be between 0 and 3, or ivStars[i] goes out of bounds. For example, star 2
        // lights views 0 and 1 and greys out view 2.
        for (int i = 0; i < g.star; ++i)
            ivStars[i].setImageResource(R.drawable.iv_score_star);
        for (int i = g.star; i < ivStars.length; ++i)
            ivStars[i].setImageResource(R.drawable.iv_score_star_disable);

        // Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        String scoreString = formatter.format(g.score);
        tvScore.setText(scoreString);
    }

    private void showReward(final Runnable completion) {
        if (getContext() == null)
            return;
        Global g = Global.getInstance(getContext());

        // A reward counts only when it is non-null, non-empty and not "0". The diamond is checked
        // first, then the card.
        if (g.rewardDiamond != null && !g.rewardDiamond.isEmpty() && !g.rewardDiamond.equals("0"))
            DialogFactory.showGetDiamondDialog(getActivity(), g.rewardDiamond, () -> {
                g.rewardDiamond = null;    // Set to null to support recursion
                showReward(completion);
            });
        else if (g.rewardCard != null && !g.rewardCard.isEmpty() && !g.rewardCard.equals("0")) {
            // The card value must be numeric, or parseInt throws NumberFormatException.
            final int templateSn = Integer.parseInt(g.rewardCard);
            DialogFactory.showCardRewardDialog(getActivity(), templateSn, () -> {
                g.rewardCard = null;
                showReward(completion);
            });
        } else if (completion != null)
            completion.run();
    }

    @Override
    public void onClick(View v) {
        if (getContext() == null)
            return;
        Global g = Global.getInstance(getContext());

        // Any other button, which is next, takes the same path as the back key.
        if (v.getId() == R.id.btn_retry) {
            // canUseAbility picks the route: teammate choice, or START_GAME, whose
            // ActivityMain.startGame loads the checkpoint once and starts the game.
            if (g.canUseAbility())
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActivityMain.ACTION_GO_TO_CHOOSE_TEAMMATE));
            else
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActivityMain.ACTION_START_GAME));
        } else
            onBackPressed();
    }

    @Override
    public void apiSuccess(String name, JSONObject reaponse) {
        if (getContext() == null)
            return;
        // Only the checkpoint-info reply is handled, and it sends the same START_GAME broadcast as
        // retry.
        if (name.equals(getString(R.string.api_get_checkpoint_info)))
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActivityMain.ACTION_START_GAME));
    }

    @Override
    public void apiFailed(String name, JSONObject response) {
        DialogFactory.showErrorDialogJSON(getActivity(), response, null);
    }

    @Override
    public boolean onBackPressed() {
        if (getContext() == null)
            return false;

        Global g = Global.getInstance(getContext());
        // While the UI is frozen, back is swallowed and nothing else happens.
        if (g.isUiFrozen())
            return true;
        // Otherwise it asks ActivityMain to leave the stage layer, marking the stage as passed,
        // and consumes the key.
        Intent intent = new Intent(ActivityMain.ACTION_GO_TO_JUMP_OUT_STAGE_LAYER);
        intent.putExtra("pass", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        return true;
    }

    /**
     * The current child must be a FriendScoreFragment, or the cast throws. Calls must alternate
     * true then false, because a second true would save the self-only list over the real one.
     */
    void setFriendHidden(boolean hidden) {
        final FriendScoreFragment fragment = (FriendScoreFragment) getCurrentChild();
        if (fragment == null)
            return;

        if (hidden) {
            if (getContext() == null)
                return;
            Global g = Global.getInstance(getContext());
            JSONObject selfScoreJson = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                // g.playerInfo must be non-null here, since optString is called on it directly.
                selfScoreJson.putOpt("name", g.playerInfo.optString("name"));
                selfScoreJson.putOpt("star", g.star);
                selfScoreJson.putOpt("score", g.score);
                selfScoreJson.putOpt("pic", g.playerInfo.optString("pic"));
                jsonArray.put(selfScoreJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The real list is kept so that the matching false call can put it back.
            tempFriendScores = fragment.friendScores;
            fragment.friendScores = jsonArray;
            fragment.refresh();
        } else {
            // After a false call with no true before it, this sets the list to null.
            fragment.friendScores = tempFriendScores;
            tempFriendScores = null;
            fragment.refresh();
        }
    }
}
