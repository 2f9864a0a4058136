/*
 * Tests the score screen after a passed score stage, and the player used for hint and intro
 * videos. A stage pass is reached by logging in, opening the levels, playing level 2 through,
 * leaving the game and waiting for ScoreFragment. scoreScreen then also dismisses the reward
 * dialog and waits until the friends' panel lists FRIEND_NAME. Stars and score are compared with
 * the values the app sent in send_checkpoint_result, so the checks hold whatever score the play
 * earns. The video tests build ActivityVideo from the intent the app started, end it through the
 * completion listener, and read the result code from the shadow.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.NumberFormat;

@RunWith(RobolectricTestRunner.class)
public class ScoreVideoTest extends StageSteps {
    /**
     * Stars in display order; the first star count of them are lit.
     */
    private static final int[] STARS = {R.id.iv_star_1, R.id.iv_star_2, R.id.iv_star_3};


    /** Plays score stage 11123 (checkpoint 1112, level 2) to its pass: the score screen opens. */
    private void passScoreStage() {
        login();
        openLevels(0, 1);
        play(2);
        playAll();
        leaveGame();
        await(main, ScoreFragment.class);
    }

    private void scoreScreen() {
        passScoreStage();
        // The first button of the reward dialog closes it and reveals the score screen.
        clickInDialog(R.id.dialog_btn_1);
        waitFor("friends", () -> {
            // Each check lays the main view out again before reading the friends' panel.
            layout(main);
            return texts(main.findViewById(R.id.frame_friend_score)).contains(GameServer.FRIEND_NAME);
        });
    }

    private String rewardShown() {
        // Waits for any dialog and returns all of its texts.
        waitFor("reward", () -> dialog() != null);
        return texts(dialog().getWindow().getDecorView());
    }

    /** The media player's part: the video reaches its end. */
    private static VideoView video(ActivityVideo player) {
        // The player's first fragment has a VideoView as its root view.
        return (VideoView) player.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static void playToEnd(ActivityVideo player) {
        // Calls the completion listener the activity set, as the media player would at the end;
        // the MediaPlayer argument is null.
        shadowOf(video(player)).getOnCompletionListener().onCompletion(null);
    }

    private static int image(View v) {
        // Resource id the drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Job 19: a passed score stage shows its reward, then its stars, score and the friends' scores. */
    @Test
    public void scoreScreenAfterPass() {
        passScoreStage();
        // The reward dialog for this stage must mention 15.
        assertTrue(rewardShown().contains("15"));
        clickInDialog(R.id.dialog_btn_1);
        waitFor("friends", () -> {
            layout(main);
            return texts(main.findViewById(R.id.frame_friend_score)).contains(GameServer.FRIEND_NAME);
        });
        // E.g. star 2 means STARS[0] and STARS[1] show iv_score_star and STARS[2] shows the
        // disabled image.
        int star = Integer.parseInt(param("send_checkpoint_result", "star"));
        int score = Integer.parseInt(param("send_checkpoint_result", "score"));
        assertTrue(star > 0);
        for (int i = 0; i < 3; i++)
            assertEquals(i < star ? R.drawable.iv_score_star : R.drawable.iv_score_star_disable,
                    image(main.findViewById(STARS[i])));
        // The score is formatted with the default locale's grouping, e.g. 12345 shows as "12,345"
        // in an English locale.
        assertEquals(NumberFormat.getNumberInstance().format(score),
                ((android.widget.TextView) main.findViewById(R.id.tv_score)).getText().toString());
        String friends = texts(main.findViewById(R.id.frame_friend_score));
        assertTrue(friends, friends.contains(GameServer.FRIEND2_NAME));
        // After a score the right button becomes the share button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_right).getVisibility());
        assertEquals(R.drawable.btn_share, image(main.findViewById(R.id.btn_right)));
    }

    /** Job 19: retry starts the (card-less) stage again; next returns to the checkpoint list, layer 4. */
    @Test
    public void scoreRetryAndNext() {
        scoreScreen();
        // Retry must load the stage's checkpoint info exactly once more than before.
        int loads = server.requestCount("get_checkpoint_info");
        tap(main.findViewById(R.id.btn_retry));
        awaitStarted(main, GameActivity.class);
        settle();
        assertEquals(loads + 1, server.requestCount("get_checkpoint_info"));
        tap(main.findViewById(R.id.btn_next));
        CheckpointListFragment grid = await(main, CheckpointListFragment.class);
        // After next, the row at position 1 of the checkpoint grid is enabled and the score screen
        // is gone.
        assertTrue(row(grid, R.id.button, 1).isEnabled());
        assertEquals(null, shown(main, ScoreFragment.class));
    }

    /** Job 20: the share button sends the score picture through the chooser and restores the list. */
    @Test
    public void shareScorePicture() {
        scoreScreen();
        tap(main.findViewById(R.id.btn_right));
        // The wait holds until the next started intent is the chooser itself.
        waitFor("chooser", () -> shadowOf(main).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(g.getString(R.string.share_score), send.getStringExtra(Intent.EXTRA_TEXT));
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file must exist with content; a missing file has length 0.
        assertTrue(image.length() > 0);
        // After sharing, the friends' panel must still list FRIEND_NAME.
        layout(main);
        assertTrue(texts(main.findViewById(R.id.frame_friend_score)).contains(GameServer.FRIEND_NAME));
    }

    /** Job 43: the hint video's skip returns RESULT_CANCELED; its end marks it watched and returns RESULT_OK. */
    @Test
    public void hintVideoSkipAndCompletion() {
        // Entering the first country, island and ethnic group starts the hint video, whose intent
        // is reused twice below.
        ActivityMain main = toEthnic(toIsland(toCountry(launchRegistered(), 0), 0), 0);
        Intent hint = awaitStarted(main, ActivityVideo.class);
        // A skip finishes the player at once with RESULT_CANCELED.
        ActivityVideo skipped = Robolectric.buildActivity(ActivityVideo.class, hint).setup().get();
        tap(skipped.findViewById(R.id.btn_skip));
        assertTrue(skipped.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());

        // A second player from the same intent is played to its end instead.
        ActivityVideo watched = Robolectric.buildActivity(ActivityVideo.class, hint).setup().get();
        playToEnd(watched);
        assertTrue(watched.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(watched).getResultCode());
        // The watched flag is stored under the video's URL plus "_watched": FILES_URL +
        // "video/hint_1.mp4_watched".
        assertTrue(g.getLocalStorage().getBoolean(GameServer.FILES_URL + "video/hint_1.mp4_watched", false));
    }

    /** Job 43: a must-see video hides skip, ignores back until it has been watched once, and goes on from where it was after a rotation. */
    @Test
    public void mustSeeVideo() {
        // Launching the app starts the intro video, which is must-see the first time.
        Intent intro = awaitStarted(launch(), ActivityVideo.class);
        ActivityController<ActivityVideo> player = Robolectric.buildActivity(ActivityVideo.class, intro).setup();
        assertEquals(View.INVISIBLE, player.get().findViewById(R.id.btn_skip).getVisibility());
        // Back is ignored while the video has never been watched.
        player.get().onBackPressed();
        assertFalse(player.get().isFinishing());
        // The position survives recreation: 1200 ms before, 1200 ms after.
        video(player.get()).seekTo(1200);
        player.recreate();
        assertEquals(1200, video(player.get()).getCurrentPosition());
        ActivityVideo first = player.get();
        playToEnd(first);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // Once watched, the same intent gives a player whose skip button is visible.
        ActivityVideo again = Robolectric.buildActivity(ActivityVideo.class, intro).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_skip).getVisibility());
    }
}
