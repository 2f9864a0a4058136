package com.tortaria.game;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.han.wxapi.WXEntryActivity;
import com.tortaria.game.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4-5: creating an account, or switching to an existing WeChat one, from the first-play dialog. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppDriver {

    /** Job 4, demo route (the cn build offers no Facebook): name, starter card, profile, world map. */
    @Test
    public void demoAccount() {
        ActivityMain main = firstPlay();
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_btn_1).getVisibility());
        press(R.id.dialog_btn_3);
        EditText name = dialog().findViewById(R.id.et_input);
        name.setText("  ");
        press(R.id.dialog_btn_1);
        assertEquals(g.getString(R.string.err_field_empty), String.valueOf(name.getError()));
        assertTrue(name.isShown());
        name.setText("Mei");
        press(R.id.dialog_btn_1);
        waitFor("starter cards", () -> card(main, 2) != null);
        assertTrue(fragments(main).contains("BagFragment"));
        card(main, 1).performClick();
        waitFor("profile", () -> fragments(main).contains("ProfileFragment"));
        assertTrue(texts(main.findViewById(R.id.fragment_main)).contains("Mei"));
        main.findViewById(R.id.btn_enter_world_map).performClick();
        waitFor("bonus of day 1", () -> dialog() != null);
        assertEquals("WorldMapFragment", fragments(main).get(0));
        JSONObject player = server.player(g.getLocalStorage().getString(g.getString(R.string.key_player_sn), ""));
        assertEquals("Mei", player.optString("name"));
        assertEquals("2", player.optString("avatar"));
    }

    /** Job 4: menus are locked while registering, and backing out of the card picker shows the first-play dialog again. */
    @Test
    public void leavingTheCardPickerCancels() {
        ActivityMain main = firstPlay();
        press(R.id.dialog_btn_3);
        ((EditText) dialog().findViewById(R.id.et_input)).setText("Mei");
        press(R.id.dialog_btn_1);
        waitFor("starter cards", () -> card(main, 0) != null);
        main.findViewById(R.id.btn_bag).performClick();
        assertEquals(g.getString(R.string.register_first), dialogText());
        press(R.id.dialog_btn_1);
        main.onBackPressed();
        settle();
        assertEquals(g.getString(R.string.social_login_text_no_fb), dialogText());
        assertEquals("WorldMapFragment", fragments(main).get(0));
        assertEquals(0, server.requestCount("add_player"));
    }

    /** Job 4, WeChat route: the name dialog is pre-filled with the WeChat nickname and the new player is bound to WeChat. */
    @Test
    public void wechatAccount() throws Exception {
        installWechat();
        ActivityMain main = firstPlay();
        press(R.id.dialog_btn_2);
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "mei");
        EditText name = dialog().findViewById(R.id.et_input);
        assertEquals("WeChat mei", name.getText().toString());
        press(R.id.dialog_btn_1);
        waitFor("starter cards", () -> card(main, 0) != null);
        card(main, 0).performClick();
        waitFor("profile", () -> fragments(main).contains("ProfileFragment"));
        String sn = server.playerBySocialId("wx_mei");
        assertNotNull(sn);
        assertEquals("WeChat mei", server.player(sn).optString("name"));
    }

    /** Job 4: cancelling in WeChat, or closing the pre-filled name dialog, shows the first-play dialog again. */
    @Test
    public void wechatCancelReturnsToFirstPlay() throws Exception {
        installWechat();
        firstPlay();
        press(R.id.dialog_btn_2);
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals(g.getString(R.string.social_login_text_no_fb), dialogText());
        press(R.id.dialog_btn_2);
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "mei");
        press(R.id.btn_x);
        assertEquals(g.getString(R.string.social_login_text_no_fb), dialogText());
        assertEquals(0, server.requestCount("add_player"));
    }

    /** Job 5: a WeChat account that has a player: "no" returns to the first-play dialog, "yes" opens that player's world map. */
    @Test
    public void existingWechatAccount() throws Exception {
        installWechat();
        ActivityMain main = firstPlay();
        press(R.id.dialog_btn_2);
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "alice");
        assertEquals(g.getString(R.string.msg_wechat_exist), dialogText());
        press(R.id.dialog_btn_2);
        assertEquals(g.getString(R.string.social_login_text_no_fb), dialogText());
        press(R.id.dialog_btn_2);
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "alice");
        press(R.id.dialog_btn_1);
        settle();
        assertEquals("WorldMapFragment", fragments(main).get(0));
        assertEquals("300", ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
        assertEquals(GameServer.FRIEND_SN, g.getLocalStorage().getString(g.getString(R.string.key_player_sn), ""));
        assertEquals(server.player(GameServer.FRIEND_SN).optString("id_token"),
                g.getLocalStorage().getString(g.getString(R.string.key_id_token), ""));
        assertEquals(0, server.requestCount("add_player"));
    }

    /** A first run up to the main screen: launcher, intro video watched to its end. */
    private ActivityMain firstPlay() {
        ActivityLogin login = launch();
        ActivityVideo video = follow(login, ActivityVideo.class);
        VideoView player = (VideoView) video.getSupportFragmentManager().getFragments().get(0).getView();
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, RESULT_OK, null);
        ActivityMain main = follow(login, ActivityMain.class);
        settle();
        return main;
    }

    /**
     * Plays the WeChat app asked to log in: it answers by starting the app's WXEntryActivity with the
     * SDK's response intent.
     */
    private void wechatAnswers(int errCode, String code) {
        Intent asked = shadowOf(g).getNextStartedActivity();
        assertEquals(WECHAT, asked.getComponent().getPackageName());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Dialog before = dialog();
        wechatAnswers(resp, WXEntryActivity.class);
        waitFor("the app's answer", () -> dialog() != null && dialog() != before);
    }

    /** The i-th card slot of the card picker, or null before it shows. */
    private static View card(ActivityMain main, int i) {
        RecyclerView list = find(main.findViewById(R.id.fragment_main));
        return list == null || list.getChildCount() <= i ? null : list.getChildAt(i).findViewById(R.id.btn_slot);
    }

    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView)
            return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = find(((ViewGroup) v).getChildAt(i));
            if (r != null)
                return r;
        }
        return null;
    }
}
