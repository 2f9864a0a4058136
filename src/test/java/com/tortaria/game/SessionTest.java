package com.tortaria.game;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortaria.game.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 41, 42, 44, 45: leaving, badges and alerts, crash logs and forced restarts. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppDriver {

    /** Job 41: back is ignored while a request is pending; on the world map it asks exit_app_hint, "no" stays, "yes" closes. */
    @Test
    public void exitApp() {
        ActivityMain main = launchRegistered();
        main.findViewById(R.id.btn_country_1).performClick();
        main.onBackPressed();
        assertNull(dialog());
        waitFor("country", () -> fragments(main).contains("CountryFragment"));
        main.onBackPressed();
        waitFor("world map", () -> fragments(main).contains("WorldMapFragment"));
        assertNull(dialog());
        main.onBackPressed();
        assertEquals(g.getString(R.string.exit_app_hint), dialogText());
        press(R.id.dialog_btn_2);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(R.id.dialog_btn_1);
        assertTrue(main.isFinishing());
    }

    /** Job 42: the badges show the server's counts, and a server alert is shown once. */
    @Test
    public void badgesAndAlert() {
        server.setAlert(GameServer.PLAYER_SN, "Maintenance tonight");
        ActivityMain main = launchRegistered();
        assertEquals("Maintenance tonight", dialogText());
        press(R.id.dialog_btn_1);
        assertEquals("2 2 1", badge(main, R.id.announcement_badge, R.id.tv_badge_announcement) + " "
                + badge(main, R.id.mission_badge, R.id.tv_badge_mission) + " "
                + badge(main, R.id.friend_badge, R.id.tv_badge_friends));
        main.findViewById(R.id.btn_avatar).performClick();
        settle();
        assertTrue(fragments(main).contains("ProfileFragment"));
        assertNull(dialog());
    }

    /** Job 44: a crash opens SendLogActivity, which sends the trace once as a Crash log; its button closes the app. */
    @Test
    public void crashLogIsSent() throws Exception {
        registerSeededPlayer();
        ActivityController<SendLogActivity> log = crash();
        waitFor("track_log", () -> server.trackLogs().length() > 0);
        JSONObject entry = server.trackLogs().getJSONObject(0);
        assertEquals(GameServer.PLAYER_SN, entry.optString("player_sn"));
        assertEquals("Crash", entry.optString("type"));
        assertTrue(entry.optString("info").contains("IllegalStateException: boom"));
        log.recreate();
        settle();
        assertEquals(1, server.requestCount("track_log"));
        assertNull(dialog());
        find(log.get().getWindow().getDecorView()).performClick();
        assertTrue(log.get().isFinishing());
    }

    /** Job 44: when the log can't be sent, the dialog says 錯誤回報失敗。 and the screen doesn't claim it was sent. */
    @Test
    public void crashLogFailure() throws Exception {
        server.stop();
        ActivityController<SendLogActivity> log = crash();
        waitFor("error", () -> dialog() != null);
        assertEquals("錯誤回報失敗。", dialogText());
        assertFalse(texts(log.get().getWindow().getDecorView()).contains("已送出"));
    }

    /** Job 45: an expired session sends the player back to login, which logs in again. */
    @Test
    public void expiredSessionRestartsAtLogin() {
        ActivityMain main = launchRegistered();
        server.expireTokens();
        main.findViewById(R.id.btn_bag).performClick();
        waitFor("restart", main::isFinishing);
        ActivityLogin login = follow(main, ActivityLogin.class);
        login.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("login", login::isFinishing);
        ActivityMain again = follow(login, ActivityMain.class);
        settle();
        assertEquals("100", ((TextView) again.findViewById(R.id.tv_diamond)).getText().toString());
    }

    /** A crash on a background thread; returns the log screen the crash handler started. */
    private ActivityController<SendLogActivity> crash() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        Intent started = shadowOf(g).getNextStartedActivity();
        assertEquals(SendLogActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SendLogActivity.class, started).setup();
    }

    private static Button find(View v) {
        if (v instanceof Button)
            return (Button) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            Button b = find(((android.view.ViewGroup) v).getChildAt(i));
            if (b != null)
                return b;
        }
        return null;
    }

    private static String badge(ActivityMain main, int badge, int count) {
        return main.findViewById(badge).getVisibility() == View.VISIBLE
                ? ((TextView) main.findViewById(count)).getText().toString() : "-";
    }
}
