package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.tortaria.game.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 36-40: HP refill, announcements, the settings ring (music, sound, guide, about, account deletion). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest extends MainScreenDriver {
    private static final int[] GUIDE = {R.id.black_screen, R.id.label_music, R.id.label_hp, R.id.guide_tap};

    private JSONObject me() {
        return server.player(GameServer.PLAYER_SN);
    }

    /** Opens the settings ring and lets its buttons appear. */
    private ActivityMain ring() {
        ActivityMain main = launchRegistered();
        tap(main, R.id.btn_settings);
        pass(1500);
        return main;
    }

    /** The HP screen's refill button opens HpActivity, as Android would start it. */
    private HpActivity refill(ActivityMain main, ShadowActivity.IntentForResult[] request) {
        tap(main, R.id.btn_hp);
        tap(main.findViewById(R.id.fragment_main).findViewById(R.id.btn_recover_hp));
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HpActivity.class.getName(), request[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(HpActivity.class, request[0].intent).setup().get();
    }

    /** Job 36: refilling HP with diamonds fills HP on the server and shows the full-energy state; the HP screen shows it on return. */
    @Test
    public void refillHpWithDiamonds() {
        ActivityMain main = launchRegistered();
        HpActivity hp = refill(main, new ShadowActivity.IntentForResult[1]);
        // Android pauses the main screen while HpActivity is in front, and resumes it after.
        ReflectionHelpers.callInstanceMethod(main, "performPause");
        assertEquals(View.VISIBLE, hp.findViewById(R.id.btn_cancel).getVisibility());
        tap(hp, R.id.btn_confirm);
        assertEquals(100, me().optInt("HP"));
        assertEquals(100 - GameServer.RESTORE_HP_COST, me().optInt("diamond"));
        assertTrue(showsImage(hp.findViewById(R.id.iv_text), R.drawable.text_maxenergy));
        assertEquals(View.VISIBLE, hp.findViewById(R.id.iv_hp_recovery_amount).getVisibility());
        tap(hp, R.id.btn_confirm);
        assertTrue(hp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hp).getResultCode());
        ReflectionHelpers.callInstanceMethod(main, "performResume", from(boolean.class, false), from(String.class, "back"));
        assertEquals("100/100", ((TextView) main.findViewById(R.id.fragment_main).findViewById(R.id.tv_hp)).getText());
    }

    /** Job 36: without enough diamonds the no-diamond state shows, and its confirm opens the shop. */
    @Test
    public void refillWithoutDiamondsLeadsToShop() {
        server.setDiamond(GameServer.PLAYER_SN, GameServer.RESTORE_HP_COST - 1);
        ActivityMain main = launchRegistered();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        HpActivity hp = refill(main, request);
        tap(hp, R.id.btn_confirm);
        assertEquals(View.VISIBLE, hp.findViewById(R.id.iv_no_diamond).getVisibility());
        assertEquals(View.GONE, hp.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(90, me().optInt("HP"));
        tap(hp, R.id.btn_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(hp).getResultCode());
        shadowOf(main).receiveResult(request[0].intent, shadowOf(hp).getResultCode(), null);
        settle();
        assertEquals("ShopFragment", fragments(main).get(0));
    }

    /** Job 37: an announcement opens with its title and content, and the server marks it read. */
    @Test
    public void readAnnouncement() {
        ActivityMain main = launchRegistered();
        TextView badge = main.findViewById(R.id.tv_badge_announcement);
        waitFor("badge", () -> "2".equals(badge.getText().toString()));
        tap(main, R.id.btn_announcement);
        View row = row(main, "A new island opens");
        assertEquals("遊戲", ((TextView) row.findViewById(R.id.tv_table_tag)).getText());
        assertEquals("系統", ((TextView) row(main, "Welcome").findViewById(R.id.tv_table_tag)).getText());
        assertEquals(g.getResources().getColor(R.color.announcement_content_new), bg(row.findViewById(R.id.content_field)));
        tap(row);
        assertEquals("A new island opens|The castle island is open: beat its three bosses.", shown());
        assertTrue(me().optJSONArray("read_announcements").toString().contains("\"1\""));
        waitFor("badge", () -> "1".equals(badge.getText().toString()));
        ok();
        assertEquals(Color.WHITE, bg(row(main, "A new island opens").findViewById(R.id.content_field)));
    }

    /** Job 38: the ring's music and sound buttons store their switches and change their images. */
    @Test
    public void musicAndSoundToggle() {
        ActivityMain main = ring();
        SharedPreferences storage = g.getLocalStorage();
        View music = main.findViewById(R.id.btn_music);
        View sound = main.findViewById(R.id.btn_sound);
        assertTrue(showsImage(music, R.drawable.main_bottom_ring_music));
        tap(music);
        assertTrue(storage.getBoolean(g.getString(R.string.key_music_off), false));
        assertTrue(showsImage(music, R.drawable.main_bottom_ring_nomusic));
        tap(sound);
        assertTrue(storage.getBoolean(g.getString(R.string.key_sound_off), false));
        assertTrue(showsImage(sound, R.drawable.main_bottom_ring_nosound));
        tap(music);
        assertFalse(storage.getBoolean(g.getString(R.string.key_music_off), false));
        assertTrue(showsImage(music, R.drawable.main_bottom_ring_music));
        assertTrue(showsImage(sound, R.drawable.main_bottom_ring_nosound));
    }

    /** Job 38: a tap while the ring is opening is ignored; once open, a tap outside closes it. */
    @Test
    public void ringIgnoresTapsWhileOpening() {
        ActivityMain main = launchRegistered();
        tap(main, R.id.btn_settings);
        tap(main, R.id.settings_tap);
        pass(1500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_ring).getVisibility());
        tap(main, R.id.settings_tap);
        pass(1500);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.settings_ring).getVisibility());
    }

    /** Job 39: the guide button shows the guide overlay and a tap hides it. */
    @Test
    public void guideShowsAndHides() {
        ActivityMain main = ring();
        tap(main, R.id.btn_guide);
        for (int id : GUIDE)
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        tap(main, R.id.guide_tap);
        for (int id : GUIDE)
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
    }

    /** Job 40: the about button shows the version. */
    @Test
    public void aboutShowsVersion() {
        ActivityMain main = ring();
        tap(main, R.id.btn_about);
        assertEquals("關於|版本號：1.6.4", shown());
        assertNotNull(me());
    }

    /** Job 40: with deletion switched on, "yes" deletes the account and restarts at login; "no" keeps it. */
    @Test
    public void deleteAccountRestartsAtLogin() {
        ActivityMain main = ring();
        g.setDeleteAccount(true);
        tap(main, R.id.btn_about);
        assertTrue(shown().startsWith("刪除帳號|"));
        clickInDialog(R.id.dialog_btn_2);
        settle();
        assertNotNull(me());
        tap(main, R.id.btn_about);
        ok();
        waitFor("restart", main::isFinishing);
        assertNull(me());
        assertFalse(g.isPlayerRegistered());
        assertEquals(ActivityLogin.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
