/*
 * Robolectric tests play a stage through the StageSteps helpers: dragging keys onto kk blocks,
 * tapping them in tap modes, running out the timer, and fighting a boss. They check the progress
 * text, the time and HP bars, the result dialog, and the result, score and star that
 * send_checkpoint_result carries to the fake server, which result joins into one string.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.tortaria.game.server.GameServer;
import com.tortaria.game.views.GameProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StagePlayTest extends StageSteps {
    /** Job 14: a stage played by dragging keys onto the kk columns; its pass reaches the server. */
    @Test
    public void playsAStageByDraggingKeys() {
        login();
        openLevels(0, 1);
        play(1);
        assertEquals("1 / 3", progress());
        assertTrue(showsWord(false, false));
        GameProgressBar timeBar = (GameProgressBar) inGame(R.id.frame_top, R.id.time_bar, null);
        advance(5000);
        // The bar is still full after the first 5 s.
        assertEquals(1f, timeBar.getProgress(), 0f);
        View wrong = key(wrongKey());
        // A wrong key dropped on block 0 stays on the keyboard, and 5 s more take the bar to 0.75.
        drag(wrong, block(blockOf(0, false)));
        assertEquals(View.VISIBLE, wrong.getVisibility());
        advance(5000);
        assertEquals(0.75f, timeBar.getProgress(), 0.01f);
        for (int q = 1; q <= 3; q++) {
            assertEquals(q + " / 3", progress());
            answer();
            JSONArray kk = g.getCurrentKk();
            for (int c = 0; c < kk.length(); c++)
                assertTrue(shows(block(blockOf(c, false)), "files/phonetic/" + kk.optJSONObject(c).optString("kk") + "_brick.png"));
            nextQuestion();
        }
        JSONObject me = server.player(GameServer.PLAYER_SN);
        assertTrue(me.optJSONArray("passed").toString().contains("\"l11122\""));
        // The stage id joins the passed list, and the 10 reward diamonds bring the seeded 100 to
        // 110.
        assertEquals(110, me.optInt("diamond"));
        assertTrue(shows(dialog().findViewById(R.id.dialog), R.drawable.bg_pop_dailymission_result_pass));
    }

    /** Rules of GameActivity's status, score and stars in a timer stage; a fail is tried again. */
    @Test
    public void passNeedsSixtyPercentAndScoreCountsTimeLeft() {
        login();
        openLevels(0, 1);
        play(1);
        answer();
        nextQuestion();
        timeOut();
        timeOut();
        // 1 of 3 right fails: 60 × 1/3 + 20 × (20 s left of 60 s) = 27, no star
        assertTrue(shows(dialog().findViewById(R.id.dialog), R.drawable.bg_pop_dailymission_result_fail));
        assertEquals("fail 27 0", result());
        // A fail leaves HP at 80, and trying again costs another 10, down to 70.
        assertEquals(80, server.player(GameServer.PLAYER_SN).optInt("HP"));
        press(R.id.dialog_btn_1);
        waitFor("the stage again", () -> server.player(GameServer.PLAYER_SN).optInt("HP") == 70);
        settle();
        assertEquals("1 / 3", progress());
        answer();
        nextQuestion();
        answer();
        nextQuestion();
        timeOut();
        // 2 of 3 right passes (≥ 60 %): 60 × 2/3 + 20 × 40/60 = 53, one star (≥ 50, < 70)
        assertTrue(shows(dialog().findViewById(R.id.dialog), R.drawable.bg_pop_dailymission_result_pass));
        assertEquals("pass 53 1", result());
        assertTrue(server.player(GameServer.PLAYER_SN).optJSONArray("passed").toString().contains("\"l11122\""));
    }

    /** KkColumnType and BlockPosition in tap modes: blocks fill one at a time, tone first if chosen. */
    @Test
    public void tapModeFillsTheBlocksInOrder() {
        // Stored before login so the stage runs in the tone-first tap mode.
        g.getLocalStorage().edit().putString("game_mode", GameMode.CLICK_TONE_FIRST.name()).apply();
        login();
        openLevels(0, 1);
        play(2);
        for (int q = 0; q < 3; q++) {
            JSONArray kk = g.getCurrentKk();
            for (int c = 0; c < kk.length(); c++) {
                JSONObject col = kk.optJSONObject(c);
                // Columns whose kk is "-" show the split image, and tones already answered show
                // their tone image.
                if (col.optString("kk").equals("-"))
                    assertTrue(shows(block(blockOf(c, false)), "files/kk/split.png"));
                if (col.optInt("tone_answered") == 1)
                    assertTrue(shows(block(blockOf(c, true)), "files/tone/" + col.optString("tone") + ".png"));
            }
            List<JSONObject> steps = plan(true);
            for (int i = 0; i < steps.size(); i++) {
                JSONObject step = steps.get(i);
                View cell = (View) block(blockOf(step)).getParent();
                assertEquals(View.VISIBLE, cell.findViewById(step.optBoolean("tone") ? R.id.tone_border : R.id.kk_border).getVisibility());
                // Keys of later steps, tapped out of order, must stay on the keyboard; a later
                // step with the same type and value is skipped because its key also fits the
                // current block.
                for (JSONObject later : steps.subList(i + 1, steps.size())) {
                    if (later.optBoolean("tone") == step.optBoolean("tone") && later.optString("value").equals(step.optString("value")))
                        continue;
                    int early = keyOf(later);
                    key(early).performClick();
                    advance(20);
                    assertEquals(View.VISIBLE, key(early).getVisibility());
                }
                int right = keyOf(step);
                key(right).performClick();
                advance(20);
                // Only the key of the current step leaves the keyboard.
                assertEquals(View.INVISIBLE, key(right).getVisibility());
            }
            nextQuestion();
        }
        assertEquals("pass", param("send_checkpoint_result", "result"));
    }

    /** Boss rules: 3 bosses need 50 % of 4 answers, so 2 right win early; HP, defence and refill. */
    @Test
    public void bossFallsAfterHalfTheAnswers() {
        login();
        toEthnic(toIsland(toCountry(main, 0), 0), 2);
        tap(row(shown(main, BossListFragment.class), R.id.btn_challenge, 1));
        chooseTeam(3, 4);
        enterGame();
        ProgressBar you = game.findViewById(R.id.hp_bar_you);
        ProgressBar enemy = game.findViewById(R.id.hp_bar_enemy);
        game.findViewById(R.id.btn_item_1).performClick();
        timeOut();
        // After the time runs out the player's bar stands at 0.84 of its max.
        assertEquals(0.84, (double) you.getProgress() / you.getMax(), 0.01);
        answer();
        nextQuestion();
        // One right answer halves the enemy's bar and raises the player's to 0.89; the second card
        // then refills it to max.
        assertEquals(0.5, (double) enemy.getProgress() / enemy.getMax(), 0.01);
        assertEquals(0.89, (double) you.getProgress() / you.getMax(), 0.01);
        game.findViewById(R.id.btn_item_2).performClick();
        assertEquals(you.getMax(), you.getProgress());
        answer();
        nextQuestion();
        // 60 × 2/3 + 20 × 40/60 + 5 × 2 empty card slots + 20 × full HP = 83
        assertEquals("3 / 4", progress());
        assertEquals("pass 83 1", result());
    }

    /**
     * Joins result, score and star of the last send_checkpoint_result request, for example "pass
     * 53 1".
     */
    String result() {
        return param("send_checkpoint_result", "result") + " " + param("send_checkpoint_result", "score")
                + " " + param("send_checkpoint_result", "star");
    }
}
