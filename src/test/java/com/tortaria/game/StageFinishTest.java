/*
 * Robolectric tests play a stage through the StageSteps helpers and check what follows a finished
 * stage: the diamond and card reward dialogs, the transfer video's result handed back to
 * ActivityMain, and the empty team screen that a retry returns to. message reads the text of the
 * dialog currently shown.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageFinishTest extends StageSteps {
    /** Job 18: after a pass, "next" shows the diamond and card rewards, then the jump-out list. */
    @Test
    public void nextShowsRewardsThenTheList() {
        // Written to local storage before login so that the stage runs in the CLICK_KK_FIRST input
        // mode.
        g.getLocalStorage().edit().putString("game_mode", GameMode.CLICK_KK_FIRST.name()).apply();
        login();
        openLevels(0, 1);
        play(1);
        playAll();
        // The second button is next; the diamond reward comes first, then the card.
        press(R.id.dialog_btn_2);
        assertEquals("獲得 10 顆鑽石", message());
        press(R.id.dialog_btn_1);
        assertTrue(shows(dialog().findViewById(R.id.iv_card), "files/card/006_card_normal.png"));
        press(R.id.dialog_btn_1);
        leaveGame();
        waitFor("checkpoint list", () -> fragments(main).contains("CheckpointListFragment"));
        // The counter includes the 10 reward diamonds, and the server's bag holds card 6 stored as
        // a quoted string.
        assertEquals("110", ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
        assertTrue(server.player(GameServer.PLAYER_SN).optJSONArray("bag").toString().contains("\"6\""));
    }

    /** Issue 7: the rewards of a score stage show once its transfer video has played. */
    @Test
    public void rewardsFollowTheTransferVideo() {
        login();
        openLevels(0, 0);
        play(1);
        playAll();
        leaveGame();
        // ActivityMain starts the video screen for a result; the test builds that activity from
        // the same intent and stops main meanwhile, as leaving for another screen would.
        Intent request = awaitStarted(main, ActivityVideo.class);
        mainCtl.pause().stop();
        ActivityVideo video = Robolectric.buildActivity(ActivityVideo.class, request).setup().get();
        VideoView player = (VideoView) video.getSupportFragmentManager().getFragments().get(0).getView();
        // Calling the completion listener ends playback at once, which lets the video screen set
        // its result.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        mainCtl.restart();
        // Main is restarted before the result arrives and resumed after it, so the rewards show on
        // a resumed screen.
        shadowOf(main).receiveResult(request, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        mainCtl.resume();
        settle();
        assertTrue(fragments(main).contains("ScoreFragment"));
        assertEquals("獲得 10 顆鑽石", message());
        press(R.id.dialog_btn_1);
        assertTrue(shows(dialog().findViewById(R.id.iv_card), "files/card/006_card_normal.png"));
    }

    /** Issue 7: "try again" in a stage with cards returns to an empty team that starts the stage. */
    @Test
    public void tryAgainReturnsToAnEmptyTeam() {
        login();
        openLevels(0, 1);
        play(0, 0);
        playAll();
        press(R.id.dialog_btn_1);
        press(R.id.dialog_btn_1);
        leaveGame();
        assertTrue(fragments(main).contains("TeamInnerFragment"));
        // The team slot is empty again, and bag row 0 shows card 001's plain image, not the
        // pressed one.
        assertTrue(shows(main.findViewById(R.id.btn_team_1), R.drawable.head_empty));
        assertTrue(shows(row(shown(main, BagInnerFragment.class), R.id.btn_slot, 0), "files/card/001_btn.png"));
        tap(main.findViewById(R.id.btn_team_1));
        tap(main.findViewById(R.id.btn_confirm));
        enterGame();
        assertTrue(shows(game.findViewById(R.id.btn_item_1), R.drawable.head_empty));
    }

    static String message() {
        // Asserting first makes a missing dialog fail with this message instead of a
        // NullPointerException.
        assertNotNull("no message shows", dialog());
        return ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString();
    }
}
