/*
 * Logs in, opens the level list of the first ethnic group's second checkpoint, and edits the word
 * settings in the dialog behind btn_right. It then plays level 3 and checks, through the game's
 * views and the question data in g, that the chosen letter style and tap input are in effect.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordSettingTest extends StageSteps {
    /** Job 22: capitals, red vowels and tap input chosen in the word settings show in the next stage. */
    @Test
    public void settingsChangeTheWordAndTheInput() {
        login();
        openLevels(0, 1);
        tap(main.findViewById(R.id.btn_right));
        // The uppercase switch is flipped and the dialog is left through dialog_btn_2, so the
        // unchecked switch on reopening shows that this button discards the change.
        dialog().findViewById(R.id.switch_uppercase).performClick();
        press(R.id.dialog_btn_2);
        tap(main.findViewById(R.id.btn_right));
        assertFalse(((CheckBox) dialog().findViewById(R.id.switch_uppercase)).isChecked());
        dialog().findViewById(R.id.switch_uppercase).performClick();
        dialog().findViewById(R.id.switch_red_vowels).performClick();
        dialog().findViewById(R.id.rb_click_kk_first).performClick();
        press(R.id.dialog_btn_1);
        // Level 3 is not level 0, so play goes straight to the game without the team page.
        play(3);
        assertTrue(showsWord(true, true));
        assertEquals(View.INVISIBLE, inGame(R.id.frame_top, R.id.time_bar, null).getVisibility());
        // The answer plan in its plain order gives the first key to tap. In this input mode that
        // key is clicked, not dragged.
        JSONObject first = plan(false).get(0);
        int k = keyOf(first);
        key(k).performClick();
        advance(20);
        // A used key hides, and its column's block shows that column's kk brick picture.
        assertEquals(View.INVISIBLE, key(k).getVisibility());
        assertTrue(shows(block(blockOf(first)), "files/phonetic/"
                + g.getCurrentKk().optJSONObject(first.optInt("column")).optString("kk") + "_brick.png"));
        // answer() skips the key already used, because keyOf only matches visible keys.
        answer();
        nextQuestion();
        // The settings also hold for the second question, not only the first.
        assertEquals("2 / 3", progress());
        assertTrue(showsWord(true, true));
    }
}
