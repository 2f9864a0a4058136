/*
 * Robolectric tests check the helpers a stage offers: team cards, which fill an answer block, and
 * the candle, which first refills HP for diamonds and then trades HP for a tip. They read the
 * player's record from the fake server through me, and they decide which blocks were given by
 * comparing each block's image with the asset for its column in g.getCurrentKk(). A block counts
 * as given only when its key has also left the keyboard. given, givenSteps and givenTypes condense
 * this into short strings.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tortaria.game.server.GameServer;
import com.tortaria.game.views.GameProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageHelpTest extends StageSteps {
    /** Job 15: a team card fills a block; the candle refills low HP first, then buys a tip with HP. */
    @Test
    public void cardAndCandleGiveBlocks() {
        // HP set to 85 is below full, so the first candle tap offers the refill rather than a tip.
        server.setHp(GameServer.PLAYER_SN, 85);
        login();
        openLevels(0, 1);
        play(0, 0);
        assertTrue(shows(item(R.id.btn_item_1), "files/card/001_btn.png"));
        assertTrue(shows(item(R.id.btn_item_2), R.drawable.head_empty));
        assertTrue(shows(item(R.id.btn_candle), R.drawable.icon_game_hint_disable));
        item(R.id.btn_item_1).performClick();
        // Advancing 20 ms lets the card's effect fill its block before the count is read.
        advance(20);
        assertEquals(1, given());
        item(R.id.btn_candle).performClick();
        assertTrue(shows(dialog().findViewById(R.id.iv_text), R.drawable.text_recover_energy));
        press(R.id.dialog_btn_1);
        waitFor("candle dialog", () -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(g.getString(R.string.layout_candle_hint)));
        // The refill took 10 of the 100 seeded diamonds.
        assertEquals(90, me().optInt("diamond"));
        press(R.id.dialog_btn_1);
        // The tip fills a second block and is paid in HP, leaving 80.
        waitFor("tip", () -> given() == 2);
        assertEquals(80, me().optInt("HP"));
        assertTrue(shows(item(R.id.btn_candle), R.drawable.icon_game_hint_able));
        // The icon reads able again, yet a tap right away opens no dialog.
        item(R.id.btn_candle).performClick();
        assertNull(dialog());
    }

    /** Job 15: when the candle's HP refill lacks diamonds, OK on the no-diamond dialog resumes the stage. */
    @Test
    public void noDiamondOkResumesTheStage() {
        server.setHp(GameServer.PLAYER_SN, 85);
        server.setDiamond(GameServer.PLAYER_SN, 0);
        login();
        openLevels(0, 1);
        play(1);
        item(R.id.btn_candle).performClick();
        press(R.id.dialog_btn_1);
        waitFor("no diamond", () -> dialog() != null && shows(dialog().findViewById(R.id.iv_text), R.drawable.text_challegefail_needadiamond));
        press(R.id.dialog_btn_1);
        JSONObject first = plan(false).get(0);
        // After the no-diamond dialog's OK, a drag of the right key is accepted, which keyOf shows
        // as -1 once the key is gone.
        drag(key(keyOf(first)), block(blockOf(first)));
        assertEquals(-1, keyOf(first));
    }

    /** CardAbility effects (tone hint, short-vowel hint, +5 s) and the cool-downs of cards and candle. */
    @Test
    public void abilitiesWorkOnlyBeforeTheFirstKeyAndCoolDown() {
        login();
        openLevels(0, 1);
        play(0, 1, 2, 5);
        GameProgressBar timeBar = (GameProgressBar) inGame(R.id.frame_top, R.id.time_bar, null);
        item(R.id.btn_item_1).performClick();
        item(R.id.btn_item_2).performClick();
        advance(20);
        assertEquals("[true]", givenSteps());
        // Alpha 0.5 shows that the used card is not usable again yet.
        assertEquals(0.5f, item(R.id.btn_item_1).getAlpha(), 0f);
        JSONObject first = plan(false).get(0);
        drag(key(keyOf(first)), block(blockOf(first)));
        item(R.id.btn_item_3).performClick();
        advance(7000);
        assertEquals("[false, true]", givenSteps());
        // After 7 s the bar reads 28/35, and it must not move during the pause dialog that
        // follows.
        assertEquals(28f / 35, timeBar.getProgress(), 0.01f);
        inGame(R.id.frame_top, R.id.btn_settings, null).performClick();
        press(R.id.dialog_btn_2);
        advance(20);
        assertEquals(28f / 35, timeBar.getProgress(), 0.01f);
        answer();
        nextQuestion();
        // On the next question the first card places no block.
        item(R.id.btn_item_1).performClick();
        advance(20);
        assertEquals("[]", givenSteps());
        item(R.id.btn_item_3).performClick();
        advance(20);
        assertEquals("[r]", givenTypes());
        item(R.id.btn_candle).performClick();
        // Declining the candle gives no tip, and HP stays at 80.
        press(R.id.dialog_btn_2);
        advance(20);
        assertEquals("[r]", givenTypes());
        assertEquals(80, me().optInt("HP"));
    }

    View item(int id) {
        return game.findViewById(id);
    }

    JSONObject me() {
        return server.player(GameServer.PLAYER_SN);
    }

    /** How many answer blocks show their answer with their key gone from the keyboard. */
    int given() {
        // With limit -1, split keeps empty pieces, so its length minus one counts the matches:
        // "[true, false]" gives 3 − 1 = 2, and "[]" gives 1 − 1 = 0.
        return givenSteps().split("true|false", -1).length - 1;
    }

    /** For each answered block: true for a tone block, false for a kk block. */
    String givenSteps() {
        // Steps are listed in plan order, and each given block adds true for a tone or false for a
        // kk brick.
        StringBuilder out = new StringBuilder();
        for (JSONObject s : plan(false)) {
            JSONObject col = g.getCurrentKk().optJSONObject(s.optInt("column"));
            boolean tone = s.optBoolean("tone");
            String pic = tone ? "files/tone/" + col.optString("tone") + ".png" : "files/phonetic/" + col.optString("kk") + "_brick.png";
            if (shows(block(blockOf(s)), pic) && keyOf(s) < 0)
                out.append(out.length() > 0 ? ", " : "").append(tone);
        }
        return "[" + out + "]";
    }

    /** The kk types of the kk blocks given. */
    String givenTypes() {
        // Concatenates the first kk_type letter of each kk block that shows its brick, whether or
        // not its key is gone.
        StringBuilder out = new StringBuilder();
        for (JSONObject s : plan(false)) {
            JSONObject col = g.getCurrentKk().optJSONObject(s.optInt("column"));
            if (!s.optBoolean("tone") && shows(block(blockOf(s)), "files/phonetic/" + col.optString("kk") + "_brick.png"))
                out.append(col.optJSONArray("kk_type").optString(0));
        }
        return "[" + out + "]";
    }
}
