/*
 * Walks the seeded player through two queued login bonuses against the test server. The first
 * dialog offers diamonds and a card, and its confirm opens the reward screen, whose card spin must
 * land on the picture the app records. Back and the bag button are turned away until that spin is
 * confirmed. The second dialog offers diamonds only, after which the world map returns and the
 * server's record is checked for diamonds, the bag and an emptied bonus queue.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortaria.game.libs.AppResource;
import com.tortaria.game.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 6: the daily login bonus. */
@RunWith(RobolectricTestRunner.class)
public class LoginBonusTest extends AppDriver {

    /** Job 6: a bonus dialog per queued day, day 1's card spin shows Global.cardPic, the server credits both. */
    @Test
    public void dailyLoginBonus() {
        // Fills the server's bonus queue before launch, so the first dialog appears at start-up.
        server.setLoginBonus(GameServer.PLAYER_SN, 1, 2);
        ActivityMain main = launchRegistered();
        String[] days = g.getResources().getStringArray(R.array.bonus_message);
        assertEquals(days[0] + " 10 1", bonus());
        press(R.id.dialog_btn_1);
        assertEquals("LoginRewardFragment", fragments(main).get(0));
        main.findViewById(R.id.btn_confirm).performClick();
        // Five seconds of main-looper time let the card spin finish before its image is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ImageView card = main.findViewById(R.id.iv_draw_card);
        // cardSn strips the path and leading zeros, so the recorded picture must name the first
        // bonus card.
        assertEquals(GameServer.BONUS_CARD[0], cardSn(g.cardPic));
        assertTrue(((BitmapDrawable) card.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) AppResource.getDrawableFromAssets(main, g.cardPic)).getBitmap()));

        // While the reward screen is up, back and the bag button each raise only the
        // receiving-reward notice, and the screen stays.
        main.onBackPressed();
        assertEquals(g.getString(R.string.receiving_login_reward), dialogText());
        press(R.id.dialog_btn_1);
        main.findViewById(R.id.btn_bag).performClick();
        assertEquals(g.getString(R.string.receiving_login_reward), dialogText());
        press(R.id.dialog_btn_1);
        assertEquals("LoginRewardFragment", fragments(main).get(0));

        main.findViewById(R.id.btn_confirm).performClick();
        // The second dialog comes after a server round trip, so the test polls until its message
        // matches day 2.
        waitFor("day 2", () -> bonus().startsWith(days[1]));
        // Day 2 hides the card row, which bonus() reports as "-".
        assertEquals(days[1] + " 20 -", bonus());
        press(R.id.dialog_btn_1);
        settle();
        assertEquals("WorldMapFragment", fragments(main).get(0));
        JSONObject player = server.player(GameServer.PLAYER_SN);
        // 130 is the starting balance plus the 10 and 20 diamonds shown in the two dialogs.
        assertEquals(130, player.optInt("diamond"));
        assertEquals("130", ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
        assertTrue(player.optJSONArray("bag").toString().contains("\"6\""));
        assertEquals(0, player.optJSONArray("login_bonus").length());
    }

    /** The bonus dialog's message, diamonds and cards ("-" when its row is hidden). */
    private static String bonus() {
        Dialog d = dialog();
        // With no dialog, or one without a card row, the result is "", so polling callers simply
        // see no match.
        if (d == null || d.findViewById(R.id.card_row) == null)
            return "";
        return text(d, R.id.tv_message) + " " + text(d, R.id.tv_diamond) + " "
                + (d.findViewById(R.id.card_row).isShown() ? text(d, R.id.tv_card) : "-");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String cardSn(String pic) {
        // Keeps the digits after the last slash without their leading zeros, so "cards/0012_b.png"
        // gives "12"; a path that doesn't match is returned unchanged.
        return pic.replaceAll(".*/0*(\\d+)[^/]*$", "$1");
    }
}
