package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.tortaria.game.server.GameServer;
import com.tortaria.game.views.buttons.CardButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StageStartTest extends MapSteps {
    private static final String SN = GameServer.PLAYER_SN;
    private static final int[] SLOT = {R.id.btn_team_1, R.id.btn_team_2, R.id.btn_team_3, R.id.btn_team_4};
    private static final int[] ITEM = {R.id.btn_item_1, R.id.btn_item_2, R.id.btn_item_3, R.id.btn_item_4};


    /** Job 11: skipping a level pays diamonds and the reloaded list enables the next level. */
    @Test
    public void skipLevelPaysDiamonds() throws Exception {
        ActivityMain main = toLevels(0, 0, 0, 0);
        tapLevel(main, 2);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(g.getString(R.string.skip_mid_level)));
        clickInDialog(R.id.dialog_btn_1);
        waitFor("level 3 enabled", () -> {
            layout(main);
            return row(shown(main, LevelListFragment.class), R.id.button, 3).isEnabled();
        });
        assertEquals(100 - GameServer.SKIP_COST, server.player(SN).getInt("diamond"));
    }

    /** Job 11: "don't skip" plays the level; without diamonds the skip offers the shop's diamond tab. */
    @Test
    public void dontSkipPlaysAndNoDiamondsOffersShop() throws Exception {
        ActivityMain main = toLevels(0, 0, 0, 0);
        server.setDiamond(SN, 5);
        tapLevel(main, 2);
        clickInDialog(R.id.dialog_btn_2);
        awaitStarted(main, GameActivity.class);

        tapLevel(main, 2);
        clickInDialog(R.id.dialog_btn_1);
        waitFor("offer", () -> dialog() != null
                && texts(dialog().getWindow().getDecorView()).contains(g.getString(R.string.no_diamond_buy)));
        assertEquals(5, server.player(SN).getInt("diamond"));
        clickInDialog(R.id.dialog_btn_1);
        assertNotNull(await(main, ShopDiamondFragment.class));
    }

    /** Job 11: a refused skip that answers after the player has gone on to the bag leaves the bag up. */
    @Test
    public void refusedSkipAfterLeavingIsDropped() throws Exception {
        ActivityMain main = toLevels(0, 0, 0, 0);
        server.setDiamond(SN, 5);
        tapLevel(main, 2);
        server.delayNextReply("skip_checkpoint_level", 500);
        clickInDialog(R.id.dialog_btn_1);
        main.findViewById(R.id.btn_bag).performClick();
        settle();
        assertEquals("BagFragment", fragments(main).get(0));
    }

    /** Job 12: an enabled level starts GameActivity for a result and costs HP. */
    @Test
    public void levelStartsGame() throws Exception {
        ActivityMain main = toLevels(0, 0, 0, 0);
        tapLevel(main, 1);
        GameActivity game = awaitActivity(main, GameActivity.class);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.requestCode > 0);
        assertEquals(90 - GameServer.STAGE_HP_COST, server.player(SN).getInt("HP"));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.hp_bar_enemy).getVisibility());
        assertNotNull(shown(game, KkFragment.class));
    }

    /** Job 12: without enough HP the stage doesn't start and HpActivity opens. */
    @Test
    public void noHpOpensHpActivity() throws Exception {
        ActivityMain main = toLevels(0, 0, 0, 0);
        server.setHp(SN, 5);
        tapLevel(main, 1);
        assertNotNull(awaitActivity(main, HpActivity.class));
        assertEquals(5, server.player(SN).getInt("HP"));
    }

    /** Job 13: level 0 leads to the team page; the chosen cards appear on the game's item buttons. */
    @Test
    public void chosenTeammatesShowInGame() {
        ActivityMain main = toLevels(0, 0, 0, 0);
        tapLevel(main, 0);
        BagInnerFragment bag = await(main, BagInnerFragment.class);
        tap(row(bag, R.id.btn_slot, 3));
        tap(row(bag, R.id.btn_slot, 1));
        assertTrue(main.findViewById(SLOT[1]).isEnabled());
        assertFalse(main.findViewById(SLOT[2]).isEnabled());
        tap(main.findViewById(R.id.btn_confirm));
        GameActivity game = awaitActivity(main, GameActivity.class);
        JSONArray cards = g.bagList;
        assertEquals(cards.optJSONObject(3).optString("big_pic"), ((CardButton) game.findViewById(ITEM[0])).cardPic);
        assertEquals(cards.optJSONObject(1).optString("big_pic"), ((CardButton) game.findViewById(ITEM[1])).cardPic);
        assertTrue(game.findViewById(ITEM[1]).isEnabled());
        assertFalse(game.findViewById(ITEM[2]).isEnabled());
    }

    /** Job 13: a chosen card or its slot deselects it, a fifth card is ignored, an empty team still starts. */
    @Test
    public void teamPickingRules() {
        ActivityMain main = toLevels(0, 0, 0, 0);
        tapLevel(main, 0);
        BagInnerFragment bag = await(main, BagInnerFragment.class);
        for (int card : new int[] {0, 1, 2, 3, 4})
            tap(row(bag, R.id.btn_slot, card));
        assertEquals(Arrays.asList(0, 1, 2, 3), g.abilities);
        tap(row(bag, R.id.btn_slot, 1));
        tap(main.findViewById(SLOT[0]));
        assertEquals(Arrays.asList(2, 3), g.abilities);
        assertFalse(main.findViewById(SLOT[2]).isEnabled());
        tap(row(bag, R.id.btn_slot, 2));
        tap(main.findViewById(SLOT[0]));
        assertFalse(main.findViewById(SLOT[0]).isEnabled());
        tap(main.findViewById(R.id.btn_confirm));
        GameActivity game = awaitActivity(main, GameActivity.class);
        assertFalse(game.findViewById(ITEM[0]).isEnabled());
    }

    /** Taps a boss, confirms the team page, and returns the game with the checkpoint it loaded. */
    private GameActivity fightBoss(ActivityMain main, int boss, String checkpointSn) throws Exception {
        tap(row(await(main, BossListFragment.class), R.id.btn_challenge, boss));
        await(main, TeamFragment.class);
        tap(main.findViewById(R.id.btn_confirm));
        GameActivity game = awaitActivity(main, GameActivity.class);
        JSONArray reqs = server.requests();
        String loaded = null;
        for (int i = 0; i < reqs.length(); i++)
            if (reqs.getJSONObject(i).getString("path").equals("get_checkpoint_info"))
                loaded = reqs.getJSONObject(i).getJSONObject("params").getJSONArray("checkpoint_sn").getString(0);
        assertEquals(checkpointSn, loaded);
        assertEquals(View.VISIBLE, game.findViewById(R.id.hp_bar_you).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.hp_bar_enemy).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.iv_enemy).getVisibility());
        return game;
    }

    /** Job 16: the castle's boss list leads through the team page to a boss game with HP bars. */
    @Test
    public void castleBossFight() throws Exception {
        ActivityMain main = toIsland(toCountry(launchRegistered(), 0), 1);
        BossListFragment bosses = await(main, BossListFragment.class);
        assertEquals(View.VISIBLE, ((View) row(bosses, R.id.btn_challenge, 0).getParent())
                .findViewById(R.id.iv_passed).getVisibility());
        assertFalse(row(bosses, R.id.btn_challenge, 2).isEnabled());
        fightBoss(main, 1, "1221");
    }

    /** Job 16: a boss ethnic group's list (outside the castle) picks the checkpoint directly. */
    @Test
    public void bossEthnicFight() throws Exception {
        ActivityMain main = toEthnic(toIsland(toCountry(launchRegistered(), 0), 0), 2);
        assertFalse(row(await(main, BossListFragment.class), R.id.btn_challenge, 2).isEnabled());
        fightBoss(main, 1, "1132");
        assertEquals(1, server.requestCount("get_checkpoint_list"));
    }
}
