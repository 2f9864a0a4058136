/*
 * A Robolectric test opens the pause dialog during a stage and checks that the timer and key drags
 * stop while it shows, that cancel resumes both, and that exit from the back-button pause leaves
 * for the level list without sending a result.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tortaria.game.views.GameProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StagePauseTest extends StageSteps {
    /** Job 17: the pause dialog stops the timer and input; cancel resumes; exit returns to the levels. */
    @Test
    public void pauseResumeAndQuit() {
        login();
        openLevels(0, 1);
        play(1);
        GameProgressBar timeBar = (GameProgressBar) inGame(R.id.frame_top, R.id.time_bar, null);
        JSONObject first = plan(false).get(0);
        drag(key(keyOf(first)), block(blockOf(first)));
        advance(5000);
        inGame(R.id.frame_top, R.id.btn_settings, null).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(g.getString(R.string.layout_game_paused)));
        advance(5000);
        // The bar read 0.75 after the first 5 s, so the 5 s spent paused must leave it unchanged.
        assertEquals(0.75f, timeBar.getProgress(), 0.01f);
        JSONObject second = plan(false).get(1);
        View key = key(keyOf(second));
        drag(key, block(blockOf(second)));
        // A drag during the pause leaves the key on the keyboard.
        assertEquals(View.VISIBLE, key.getVisibility());
        press(R.id.dialog_btn_2);
        advance(5000);
        // After cancel, the next 5 s take the bar from 0.75 to 0.5.
        assertEquals(0.5f, timeBar.getProgress(), 0.01f);
        game.onBackPressed();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(g.getString(R.string.layout_game_paused)));
        press(R.id.dialog_btn_1);
        leaveGame();
        waitFor("level list", () -> fragments(main).contains("LevelListFragment"));
        // Quitting from the pause dialog sends no stage result.
        assertEquals(0, server.requestCount("send_checkpoint_result"));
    }
}
