/*
 * Drives the daily-mission flow from a registered player's main screen against the local
 * GameServer. The mission list is opened, a row is confirmed, and a MissionActivity is built from
 * the intent the main screen started for result. The test watches four cards in flash mode, then a
 * dialog button switches to answering. Each answer is picked by matching the option labels against
 * getCurrentAnswer(). The tests then check the result the server stored and the diamond balance,
 * and for a pass, that handing the activity's result back to the main screen reloads the list.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MissionTest extends AppDriver {
    /**
     * CHOICES and CHOICE_TEXTS are parallel by index: CHOICE_TEXTS[i] is the label of the button
     * CHOICES[i], which correctIndex and choose rely on; four entries each, matching the
     * four-option loops and the modulo 4 in choose.
     */
    private static final int[] CHOICES = {R.id.btn_choice_1, R.id.btn_choice_2, R.id.btn_choice_3, R.id.btn_choice_4};
    private static final int[] CHOICE_TEXTS = {R.id.tv_choice_1, R.id.tv_choice_2, R.id.tv_choice_3, R.id.tv_choice_4};

    private ActivityMain main;
    /**
     * Filled by startMission with the for-result launch of MissionActivity; playMissionAndPass
     * later hands its intent back to the main screen.
     */
    private IntentForResult started;

    @Before
    public void setUp() {
        // Each test starts again from a registered player's main screen, so the server-side
        // mission record and diamonds begin unchanged.
        main = launchRegistered();
    }

    /** Job 21: a daily mission played through flash mode and answered right is passed and rewarded. */
    @Test
    public void playMissionAndPass() throws Exception {
        RecyclerView list = openMissionList();
        assertEquals(4, list.getAdapter().getItemCount());
        // Only the first row is checked by text; row 0 is also the one both tests start, and the
        // server records it under mission key "1".
        assertTrue(texts(list.getChildAt(0)).contains("Words of the day (E_C)"));
        MissionActivity mission = startMission(list, 0);
        TextView progress = mission.findViewById(R.id.tv_progress);
        TextView answer = mission.findViewById(R.id.tv_answer);
        // Flash round: after each 1600 ms the counter must read the next card, e.g. 1/4 then 2/4,
        // with the answer text visible throughout.
        for (int i = 1; i <= 4; i++) {
            assertEquals(i + "/4", progress.getText().toString());
            assertEquals(View.VISIBLE, answer.getVisibility());
            idle(1600);
        }
        // The dialog's second button starts the answering round; the answer text is hidden from
        // then on, so only the options remain.
        clickInDialog(R.id.dialog_btn_2);
        assertEquals(View.INVISIBLE, answer.getVisibility());
        for (int i = 1; i <= 4; i++) {
            assertEquals(i + "/4", progress.getText().toString());
            choose(mission, true);
            idle(1000);
        }
        // The answers travel to the server, so the test waits until the player's "missions" record
        // for key "1" reads "pass" before touching the result dialog.
        waitFor("result sent", () -> server.player(GameServer.PLAYER_SN).optJSONObject("missions").optString("1").equals("pass"));
        settle();
        clickInDialog(R.id.dialog_btn_2);
        // The reward dialog's text is the "got" string, then MISSION_DIAMOND, then the diamond
        // unit, all run together with no separator.
        assertEquals(main.getString(R.string.got) + GameServer.MISSION_DIAMOND + main.getString(R.string.amount_of_diamond),
                texts(dialog().getWindow().getDecorView()));
        clickInDialog(R.id.dialog_btn_1);
        settle();
        assertTrue(mission.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mission).getResultCode());
        // The player starts with 100 diamonds (the failed case keeps exactly 100), so a pass must
        // add MISSION_DIAMOND once.
        assertEquals(100 + GameServer.MISSION_DIAMOND, server.player(GameServer.PLAYER_SN).optInt("diamond"));
        // The activity was built on its own rather than launched by the main screen, so its result
        // code is delivered to the main screen by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(mission).getResultCode(), null);
        waitFor("list reloaded", () -> texts(list.getChildAt(0)).contains(main.getString(R.string.mission_status_pass)));
    }

    /** Job 21: a wrong option is marked, the right one shown, and the mission is recorded failed without reward, and sent once though the app is left and resumed at the end. */
    @Test
    public void wrongOptionFailsMission() throws Exception {
        MissionActivity mission = startMission(openMissionList(), 0);
        ImageButton next = mission.findViewById(R.id.btn_next);
        // Right after each tap the next button is disabled; 200 ms of looper time passes before
        // the next tap, and four taps pass the four flash cards.
        for (int i = 0; i < 4; i++) {
            next.performClick();
            assertFalse(next.isEnabled());
            idle(200);
        }
        clickInDialog(R.id.dialog_btn_2);
        int wrong = choose(mission, false);
        assertEquals(R.drawable.btn_game_qa_wrong, imageOf(mission.findViewById(CHOICES[wrong])));
        assertEquals(R.drawable.btn_game_qa_correct, imageOf(mission.findViewById(CHOICES[correctIndex(mission)])));
        // The wrong answer already counts as the first, so four idles with only three further
        // right answers; the last idle lets the final answer finish.
        for (int i = 0; i < 4; i++) {
            idle(1000);
            if (i < 3)
                choose(mission, true);
        }
        waitFor("result sent", () -> server.player(GameServer.PLAYER_SN).optJSONObject("missions").optString("1").equals("fail"));
        settle();
        // Pausing and resuming the activity after the result is sent plays the player leaving and
        // returning; the request count below proves resuming does not send the result a second
        // time.
        ReflectionHelpers.callInstanceMethod(mission, "performPause");
        ReflectionHelpers.callInstanceMethod(mission, "performResume", from(boolean.class, false), from(String.class, "back"));
        settle();
        assertEquals(1, server.requestCount("send_mission_result"));
        clickInDialog(R.id.dialog_btn_2);
        assertTrue(mission.isFinishing());
        assertNull(dialog());
        assertEquals(100, server.player(GameServer.PLAYER_SN).optInt("diamond"));
    }


    /**
     * Taps the mission button and waits until MissionListInnerFragment is attached and its
     * RecyclerView has at least one laid-out row.
     */
    private RecyclerView openMissionList() {
        main.findViewById(R.id.btn_mission).performClick();
        waitFor("mission list", () -> fragments(main).contains("MissionListInnerFragment")
                && list() != null && list().getChildCount() > 0);
        return list();
    }

    /**
     * Searches one level of child fragments under each top fragment; the inner fragment's root
     * view is its RecyclerView. Returns null until it exists.
     */
    private RecyclerView list() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            for (Fragment c : f.getChildFragmentManager().getFragments())
                if (c instanceof MissionListInnerFragment)
                    return (RecyclerView) c.getView();
        return null;
    }

    /**
     * Clicks the row, confirms in the dialog, then pops started-for-result intents until one
     * targets MissionActivity; any others are discarded, and a null pop makes the wait retry.
     */
    private MissionActivity startMission(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        clickInDialog(R.id.dialog_btn_2);
        waitFor("mission info", () -> {
            while ((started = shadowOf(main).getNextStartedActivityForResult()) != null)
                if (new ComponentName(g, MissionActivity.class).equals(started.intent.getComponent()))
                    return true;
            return false;
        });
        // Robolectric does not launch started activities, so the mission is built and set up from
        // the captured intent.
        MissionActivity mission = Robolectric.buildActivity(MissionActivity.class, started.intent).setup().get();
        settle();
        return mission;
    }

    /**
     * Returns the index whose label equals the current answer. It throws while no option shows it,
     * e.g. during the flash round.
     */
    private int correctIndex(MissionActivity mission) {
        for (int i = 0; i < 4; i++)
            if (((TextView) mission.findViewById(CHOICE_TEXTS[i])).getText().toString().equals(g.getCurrentAnswer()))
                return i;
        throw new AssertionError("no option shows the answer");
    }

    private int choose(MissionActivity mission, boolean right) {
        int c = correctIndex(mission);
        // A wrong pick is the next option cyclically: with the right one at 3, (3 + 1) % 4 = 0.
        int i = right ? c : (c + 1) % 4;
        mission.findViewById(CHOICES[i]).performClick();
        return i;
    }

    private static int imageOf(View button) {
        // Yields the drawable's source resource id, which is compared with R.drawable ids for the
        // wrong and correct marks.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms, so posted delays up to that length run, then
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }
}
