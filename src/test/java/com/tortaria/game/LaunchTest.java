/*
 * Starts the app as the launcher would and checks where ActivityLogin sends the player. A
 * registered player reaches the world map, a refused storage permission is asked for again, a
 * rejected token leads to the intro video, and a first run plays the intro video and then shows
 * the first-play dialog. DebugBuild makes R.bool.is_debug_mode read true, so a test can play a
 * debug build whose debug switches are set before any routing.
 */
package com.tortaria.game;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Jobs 1-3: starting the app from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppDriver {

    /** Job 1: a registered player is logged in and lands on the world map with the counters filled in. */
    @Test
    public void registeredPlayerResumesOnWorldMap() {
        ActivityMain main = launchRegistered();
        assertEquals("WorldMapFragment", fragments(main).get(0));
        // These are the seeded player's diamond and HP values, shown once the login replies have
        // settled.
        assertEquals("100", ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
        assertEquals("90", ((TextView) main.findViewById(R.id.tv_hp)).getText().toString());
        // Exactly one login is recorded, and no dialog interrupts the landing.
        assertEquals(1, server.requestCount("add_player_login"));
        assertNull(dialog());
    }

    /** Job 1: a denied storage permission shows permission_hint and asks again; nothing else happens. */
    @Test
    public void deniedPermissionIsAskedAgain() {
        registerSeededPlayer();
        // The activity is built directly rather than through launch(), which would grant the
        // permission.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class,
                g.getPackageManager().getLaunchIntentForPackage(g.getPackageName())).setup().get();
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        // The first answer is an explicit denial and the second an empty result, as Android gives
        // for an interrupted request; both must be handled as a refusal.
        for (int[] answer : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            Object asked = shadowOf(login).getLastRequestedPermission();
            login.onRequestPermissionsResult(1, storage, answer);
            assertEquals(g.getString(R.string.permission_hint), dialogText());
            press(R.id.dialog_btn_1);
            // Request objects are compared by identity, so a new object proves the permission was
            // asked for again after OK.
            assertNotSame(asked, shadowOf(login).getLastRequestedPermission());
        }
        settle();
        assertFalse(login.isFinishing());
        // With the permission refused, the login never asks the server for an access token and
        // stays open.
        assertEquals(0, server.requestCount("get_player_access_token"));
    }

    /** Job 1: an INVALID id token clears the stored credentials and leads to registration (intro video). */
    @Test
    public void invalidTokenLeadsToRegistration() {
        g.getLocalStorage().edit().putString(g.getString(R.string.key_player_sn), GameServer.PLAYER_SN)
                .putString(g.getString(R.string.key_id_token), "stale").apply();
        ActivityLogin login = launch();
        waitFor("error", () -> dialog() != null);
        assertEquals("Unknown player or id token", dialogText());
        // Both credentials are already erased while the error dialog is still showing, before the
        // user answers it.
        assertFalse(g.getLocalStorage().contains(g.getString(R.string.key_player_sn)));
        assertFalse(g.getLocalStorage().contains(g.getString(R.string.key_id_token)));
        press(R.id.dialog_btn_1);
        follow(login, ActivityVideo.class);
    }

    /** Job 3 (job 2: a release build shows no debug dialog): must-see intro, then the first-play dialog. */
    @Test
    public void introVideoOnFirstRun() {
        ActivityLogin login = launch();
        // A release build goes straight to routing without a debug dialog.
        assertNull(dialog());
        ActivityVideo video = follow(login, ActivityVideo.class);
        assertEquals(View.INVISIBLE, video.findViewById(R.id.btn_skip).getVisibility());
        // The intro video can't be skipped on first run, neither by the hidden skip button nor by
        // Back.
        video.onBackPressed();
        assertFalse(video.isFinishing());
        VideoView player = (VideoView) video.getSupportFragmentManager().getFragments().get(0).getView();
        // The video fragment's view is the VideoView, so firing its completion listener ends
        // playback and finishes the activity.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        // ActivityLogin started the video for a result, so that result is handed back to it as
        // Android would.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(video).getResultCode(), null);
        ActivityMain main = follow(login, ActivityMain.class);
        settle();
        assertEquals(g.getString(R.string.social_login_text_no_fb), dialogText());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.announcement_badge).getVisibility());

        // A second launch still plays the intro, now with skip shown, because the intro has been
        // seen once.
        ActivityVideo again = follow(launch(), ActivityVideo.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_skip).getVisibility());
    }

    /** Job 2: a debug build asks for the debug switches first; only OK saves them, then routing goes on. */
    @Test
    @Config(shadows = DebugBuild.class)
    public void debugBuildSetsSwitchesBeforeRouting() {
        ActivityLogin login = launch();
        Dialog d = dialog();
        assertNotNull(d.findViewById(R.id.switch_skip_anim));
        // Back doesn't dismiss the debug dialog.
        d.onBackPressed();
        assertTrue(d.isShowing());
        // The only started intent so far has no component, so no screen has been routed to while
        // the dialog is open.
        assertNull(shadowOf(login).peekNextStartedActivity().getComponent());
        d.findViewById(R.id.switch_skip_anim).performClick();
        d.findViewById(R.id.switch_free_enter).performClick();
        press(R.id.dialog_btn_1);
        assertTrue(g.canSkipAnim() && g.isFreeEnter());
        // Only the two switches that were clicked are saved as on.
        assertFalse(g.canDeleteAccount() || g.isExCandle());
        ActivityVideo video = follow(login, ActivityVideo.class);
        // With skip_anim on, the skip button shows even though this is the first run.
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_skip).getVisibility());
    }

    /** Resources of a debug build: R.bool.is_debug_mode is true. */
    @Implements(Resources.class)
    public static class DebugBuild extends ShadowResources {
        /**
         * The Resources instance this shadow stands for, used to reach its own getBoolean.
         */
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Every other id is read through the Direct reflector, which calls the real method and
            // so doesn't loop back into this shadow.
            return id == R.bool.is_debug_mode || reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
