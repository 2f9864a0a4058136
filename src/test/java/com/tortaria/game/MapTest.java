/*
 * Drives the map screens with MapSteps' touch taps against the test server's seeded player,
 * checking what each screen allows. A locked island or level must ignore a tap, which is proven by
 * the server's count of the matching request staying put. A reply that arrives after the player
 * has moved on must not pull the screen back. The debug dialog's free-entry switch unlocks an
 * island. Ethnic rows show pass marks and an event countdown, the hint video plays only on a
 * group's first entry, and a checkpoint lists its levels under a progress header.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends MapSteps {

    /** Job 7: a country opens its map; a locked island is covered and ignores taps. */
    @Test
    public void countryShowsItsIslands() {
        // Country 0 of the seeded data has two open islands and a locked third.
        ActivityMain main = toCountry(launchRegistered(), 0);
        assertTrue(main.findViewById(R.id.btn_island_1).isEnabled());
        assertTrue(main.findViewById(R.id.btn_island_2).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_island_2_cover).getVisibility());
        assertFalse(main.findViewById(R.id.btn_island_3).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_island_3_cover).getVisibility());

        // tap sends real touch events, which a disabled button ignores; performClick would call
        // the listener anyway.
        tap(main.findViewById(R.id.btn_island_3));
        settle();
        // No get_ethnic_list request means the locked island never asked for its groups.
        assertEquals(0, server.requestCount("get_ethnic_list"));
        assertNotNull(shown(main, CountryFragment.class));
    }

    /** Job 7: an island list that arrives after the player has gone on to the bag leaves the bag up. */
    @Test
    public void lateIslandListAfterLeavingIsDropped() {
        ActivityMain main = launchRegistered();
        // The island-list reply is held back 500 ms, and performClick lets both clicks land before
        // it arrives, so after settle the late reply must not replace the bag.
        server.delayNextReply("get_island_list", 500);
        main.findViewById(COUNTRY_BTN[0]).performClick();
        main.findViewById(R.id.btn_bag).performClick();
        settle();
        assertEquals("BagFragment", fragments(main).get(0));
    }

    /** Job 7: with the debug dialog's free entry, the locked island opens (after back and re-entry). */
    @Test
    public void freeEnterOpensLockedIsland() {
        ActivityMain main = toCountry(launchRegistered(), 0);
        DialogFactory.showDebugModeDialog(main, null);
        clickInDialog(R.id.switch_free_enter);
        clickInDialog(R.id.dialog_btn_1);
        // The country map is left and reopened, so it is drawn again with free entry on.
        main.onBackPressed();
        await(main, WorldMapFragment.class);
        toCountry(main, 0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_island_3_cover).getVisibility());
        // Index 2 is the third, formerly locked island.
        toIsland(main, 2);
        assertEquals("131", g.getEthnicSn());
        assertNotNull(row(shown(main, EthnicListFragment.class), R.id.btn_ethnic_block, 0));
    }

    /** Job 8: an island lists its ethnic groups with passed marks and the HalfHP time left; back leaves. */
    @Test
    public void islandShowsEthnicList() {
        ActivityMain main = toIsland(toCountry(launchRegistered(), 0), 0);
        EthnicListFragment list = shown(main, EthnicListFragment.class);
        // row() returns the tagged button, and its parent holds that row's pass mark and event
        // view.
        View first = (View) row(list, R.id.btn_ethnic_block, 0).getParent();
        View halfHp = (View) row(list, R.id.btn_ethnic_block, 1).getParent();
        assertEquals(View.INVISIBLE, first.findViewById(R.id.iv_pass).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.event_view).getVisibility());
        assertEquals(View.VISIBLE, halfHp.findViewById(R.id.iv_pass).getVisibility());
        // texts joins the row's texts with "|": the half-HP label, then the remaining time of 2
        // hours.
        assertEquals(g.getString(R.string.half_hp) + "|" + g.getString(R.string.remain) + ": 2 "
                + g.getString(R.string.hour), texts(halfHp));
        assertNotNull(row(list, R.id.btn_ethnic_block, 2));
        main.onBackPressed();
        assertNotNull(await(main, CountryFragment.class));
    }

    /** Job 9: the first entry of ethnic 111 plays its hint video, the hint cell replays it, re-entry doesn't. */
    @Test
    public void hintVideoOnFirstEntryAndReplay() {
        ActivityMain main = toEthnic(toIsland(toCountry(launchRegistered(), 0), 0), 0);
        // awaitStarted takes the video intent off the started queue, so later counts begin after
        // it.
        Intent video = awaitStarted(main, ActivityVideo.class);
        assertEquals(GameServer.FILES_URL + "video/hint_1.mp4", video.getStringExtra(ActivityVideo.PARAM_PATH));
        // The default of true makes this fail if the extra is missing.
        assertFalse(video.getBooleanExtra(ActivityVideo.PARAM_MUST_SEE_ONCE, true));
        CheckpointListFragment grid = shown(main, CheckpointListFragment.class);
        assertTrue(row(grid, R.id.button, 1).isEnabled());
        assertFalse(row(grid, R.id.button, 2).isEnabled());

        // Tag -1 is the hint cell, and tapping it starts the same video again.
        tap(row(grid, R.id.button, -1));
        assertEquals(GameServer.FILES_URL + "video/hint_1.mp4",
                awaitStarted(main, ActivityVideo.class).getStringExtra(ActivityVideo.PARAM_PATH));

        main.onBackPressed();
        toEthnic(main, 0);
        // videos drains every started activity, so 0 means that re-entering ethnic 0 launched no
        // video.
        assertEquals(0, videos(main));
        main.onBackPressed();
        // Ethnic 1 plays no video either, and its grid has two cells.
        toEthnic(main, 1);
        assertEquals(0, videos(main));
        assertEquals(2, ((ViewGroup) shown(main, CheckpointListFragment.class).getView()
                .findViewById(R.id.recycler_view)).getChildCount());
    }

    /** Takes the activities started so far and counts the videos among them. */
    private static int videos(Activity a) {
        int n = 0;
        // Each call pops one started intent until none is left, so a later call counts only newer
        // starts.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivityVideo.class.getName()))
                n++;
        return n;
    }

    /** Job 10: a checkpoint shows its progress header and levels; locked ones ignore taps. */
    @Test
    public void checkpointShowsLevels() {
        ActivityMain main = toLevels(0, 0, 0, 0);
        LevelListFragment levels = shown(main, LevelListFragment.class);
        assertTrue(texts(levels.getView()).startsWith(g.getString(R.string.mission_progress) + " 1 / 3"));
        for (int i = 0; i < 3; i++)
            assertTrue(row(levels, R.id.button, i).isEnabled());
        assertFalse(row(levels, R.id.button, 3).isEnabled());
        // The disabled level ignores the touch, so no checkpoint info is requested.
        tap(row(levels, R.id.button, 3));
        settle();
        assertEquals(0, server.requestCount("get_checkpoint_info"));

        main.onBackPressed();
        CheckpointListFragment grid = await(main, CheckpointListFragment.class);
        // Tag 2 is the checkpoint seen disabled in the video test on this same ethnic group.
        tap(row(grid, R.id.button, 2));
        settle();
        // The count stays at 1, the single request made when toLevels entered checkpoint 0.
        assertEquals(1, server.requestCount("get_checkpoint_level_list"));
    }
}
