/*
 * Tests the profile screen reached from a registered player's avatar button. It covers renaming
 * through an input dialog, picking an avatar from the bag grid, and linking WeChat or Facebook. It
 * also covers sharing the profile as a picture. Each test checks what the screen shows against
 * what the local GameServer stored, and counts requests by action name to prove nothing was sent.
 * WeChat is played by answering the login request with a SendAuth.Resp delivered to
 * WXEntryActivity. Facebook is played by reaching, through reflection, the callback the main
 * activity registered and calling it directly.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tortaria.game.han.wxapi.WXEntryActivity;
import com.tortaria.game.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/** Jobs 26-30: the profile, renaming, the avatar, linking WeChat or Facebook, sharing the profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends MainScreenDriver {
    /**
     * Facebook keeps the current token and profile in static state; clearing both after every test
     * stops a login made in facebookLinksAccount from carrying into the next test.
     */
    @After
    public void forgetFacebookLogin() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Every test begins here: launch as a registered player and open the profile with the avatar
     * button.
     */
    private ActivityMain profile() {
        ActivityMain main = launchRegistered();
        tap(main, R.id.btn_avatar);
        return main;
    }

    /** Job 26: the avatar button opens the profile with name, progress and ID. */
    @Test
    public void avatarButtonShowsProfile() {
        ActivityMain main = profile();
        // The outer fragment is listed before its inner child.
        assertEquals("[ProfileFragment, ProfileInnerFragment]", fragments(main).toString());
        // The profile's texts, joined with "|", give the player's name, progress 5 of 36 and the
        // ID 880001.
        assertEquals("Tester|進度：5/36|ID：880001", texts(main.findViewById(R.id.fragment_main)));
        // btn_right is the share button used in shareOffersProfilePicture.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_right).getVisibility());
    }

    /** Job 27: a new name typed in the dialog is held by the server and shown. */
    @Test
    public void renameShowsNewName() {
        ActivityMain main = profile();
        tap(main, R.id.btn_change_name);
        assertEquals("玩家暱稱", shown());
        ((EditText) dialog().findViewById(R.id.et_input)).setText("Neo");
        ok();
        // The new name is stored on the server and appears first in the profile text; afterwards
        // no dialog text remains.
        waitFor("rename", () -> texts(main.findViewById(R.id.fragment_main)).startsWith("Neo|"));
        assertEquals("Neo", server.player(GameServer.PLAYER_SN).optString("name"));
        assertEquals("", shown());
    }

    /** Job 27: a blank name is refused in the dialog and nothing is sent. */
    @Test
    public void blankNameIsRefused() {
        ActivityMain main = profile();
        tap(main, R.id.btn_change_name);
        EditText input = dialog().findViewById(R.id.et_input);
        // Spaces only count as blank: the field gets the error, the dialog stays open, no
        // update_player_name request is made and the name stays "Tester".
        input.setText("   ");
        ok();
        assertEquals("此欄位不可空白", String.valueOf(input.getError()));
        assertTrue(dialog().isShowing());
        assertEquals(0, server.requestCount("update_player_name"));
        assertEquals("Tester", server.player(GameServer.PLAYER_SN).optString("name"));
    }

    /** Job 28: tapping a bag card makes it the avatar; the highlight and the avatar head follow. */
    @Test
    public void bagCardBecomesAvatar() throws Exception {
        ActivityMain main = profile();
        tap(main, R.id.btn_change_avatar);
        assertEquals("[BagFragment, BagInnerFragment]", fragments(main).toString());
        // The player starts with avatar "1", so slot 0 shows card 001's pressed image.
        assertTrue(showsAsset(slot(main, 0), "files/card/001_btn_pressed.png"));
        tap(slot(main, 1));
        // Slot index i stands for avatar i + 1 here: tapping slot 1 must store "2".
        waitFor("avatar", () -> "2".equals(server.player(GameServer.PLAYER_SN).optString("avatar")));
        settle();
        // The pressed image moves to slot 1, slot 0 falls back to its plain image, and the main
        // screen's head shows avatar 002.
        assertTrue(showsAsset(slot(main, 1), "files/card/002_btn_pressed.png"));
        assertTrue(showsAsset(slot(main, 0), "files/card/001_btn.png"));
        assertTrue(showsAsset(main.findViewById(R.id.btn_avatar), "files/avatar/head_002_pressed.png"));
        // Back from the bag returns to the profile pair of fragments.
        main.onBackPressed();
        settle();
        assertEquals("[ProfileFragment, ProfileInnerFragment]", fragments(main).toString());
    }

    /** Job 28: a change whose connection drops after the player has gone on to the shop leaves the shop up. */
    @Test
    public void avatarFailureAfterLeavingIsDropped() {
        ActivityMain main = profile();
        tap(main, R.id.btn_change_avatar);
        // The avatar reply is held back 10 s so the request is still pending when the shop opens;
        // stopping the server then drops that connection, and the shop must stay on top.
        server.delayNextReply("update_player_avatar", 10000);
        slot(main, 1).performClick();
        main.findViewById(R.id.btn_shop).performClick();
        // Runs the posted work so the shop is showing before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        settle();
        assertEquals("ShopFragment", fragments(main).get(0));
    }

    /** Job 28: a long press shows the card full screen and does not choose it. */
    @Test
    public void longPressShowsCardOnly() {
        ActivityMain main = profile();
        tap(main, R.id.btn_change_avatar);
        // A long press opens the full-image dialog only: the avatar stays "1" and no
        // update_player_avatar request is made.
        slot(main, 1).performLongClick();
        settle();
        assertNotNull(dialog().findViewById(R.id.dialog_full_image));
        assertEquals("1", server.player(GameServer.PLAYER_SN).optString("avatar"));
        assertEquals(0, server.requestCount("update_player_avatar"));
    }

    /** Job 29: the app asks WeChat, and its answer binds the account and disables the button. */
    @Test
    public void wechatLinksAccount() throws Exception {
        // WeChat must be installed before the tap; without it the no-WeChat message appears
        // instead, as the next test shows.
        installWechat();
        ActivityMain main = profile();
        tap(main, R.id.btn_wechat);
        // The answer with code "neo" ends up stored as WeChat uid "wx_neo", and the button is then
        // disabled.
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "neo");
        waitFor("bound", () -> shown().equals(g.getString(R.string.msg_connect_wechat_success)));
        assertEquals("wx_neo", server.player(GameServer.PLAYER_SN).optString("wechat_uid"));
        assertFalse(main.findViewById(R.id.btn_wechat).isEnabled());
    }

    /** Job 29: without WeChat, after a cancel, or for a WeChat id another player owns, nothing is bound. */
    @Test
    public void wechatMissingCancelledOrTakenBindsNothing() throws Exception {
        // First attempt: WeChat not installed, so only the message is shown and dismissed.
        ActivityMain main = profile();
        tap(main, R.id.btn_wechat);
        assertEquals(g.getString(R.string.msg_no_wechat_pay), shown());
        ok();
        installWechat();
        tap(main, R.id.btn_wechat);
        // A cancelled answer leaves no dialog text.
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("", shown());
        tap(main, R.id.btn_wechat);
        // Code "alice" gives a WeChat id another player owns; after the second dialog button
        // nothing is bound, no bind request is made, and the button stays enabled.
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "alice");
        waitFor("exists", () -> shown().equals(g.getString(R.string.msg_wechat_exist_demo_bye)));
        clickInDialog(R.id.dialog_btn_2);
        settle();
        assertEquals("", server.player(GameServer.PLAYER_SN).optString("wechat_uid"));
        assertEquals(0, server.requestCount("bind_wechat_account"));
        assertTrue(main.findViewById(R.id.btn_wechat).isEnabled());
    }

    /** Job 29: Facebook (its button is hidden in the cn build): the login's answer binds the account; an error says so. */
    @Test
    public void facebookLinksAccount() throws Exception {
        ActivityMain main = profile();
        View fb = main.findViewById(R.id.btn_facebook);
        // The button is hidden in this build, yet a tap on it still starts the login activity for
        // result, which the next line checks.
        assertEquals(View.GONE, fb.getVisibility());
        tap(fb);
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        // The token and profile are made current for user "fb_neo" before the callback runs, so
        // the binding sees that id.
        AccessToken token = new AccessToken("fb-token", g.getString(R.string.facebook_app_id), "fb_neo",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile("fb_neo", "Neo", null, "Lin", "Neo Lin", null));
        // Success is delivered straight to the registered callback with empty permission sets.
        fbCallback(main).onSuccess(new LoginResult(token, Collections.emptySet(), Collections.emptySet()));
        waitFor("bound", () -> shown().equals("已成功綁定 Facebook 帳號！"));
        assertEquals("fb_neo", server.player(GameServer.PLAYER_SN).optString("facebook_uid"));
        ok();
        // After the success message is dismissed, an error on the same callback must show the
        // failure message.
        fbCallback(main).onError(new FacebookException("offline"));
        settle();
        assertEquals("Facebook 登入失敗，請稍後再試。", shown());
    }

    /** Job 30: the share button offers the profile picture to other apps, with the ID shown again. */
    @Test
    public void shareOffersProfilePicture() {
        ActivityMain main = profile();
        tap(main, R.id.btn_right);
        // The share runs after the tap returns, so the test waits for a started intent, then
        // checks that it is a chooser wrapping a JPEG SEND with the share text and a decodable
        // file, and that the ID block is visible.
        waitFor("chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(g.getString(R.string.share_profile), send.getStringExtra(Intent.EXTRA_TEXT));
        File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertNotNull(BitmapFactory.decodeFile(picture.getPath()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_block).getVisibility());
    }

    /** Plays the WeChat app asked to log in: it starts the app's WXEntryActivity with its answer. */
    private void wechatAnswers(int errCode, String code) {
        // The next activity started from g must belong to the WECHAT package; the WeChat login
        // request is consumed here.
        assertEquals(WECHAT, shadowOf(g).getNextStartedActivity().getComponent().getPackageName());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The WXEntryActivity built from the response must finish itself after handing the answer
        // on.
        assertTrue(wechatAnswers(resp, WXEntryActivity.class).isFinishing());
        settle();
    }

    /** The callback the main screen registered with Facebook's LoginManager. */
    @SuppressWarnings("unchecked")
    private static FacebookCallback<LoginResult> fbCallback(ActivityMain main) throws Exception {
        // Reads ActivityMain's callbackManager, takes its callbacks map entry under the Login
        // request code, then reads the registered callback held in that entry's field
        // val$callback.
        Object manager = field(main, ActivityMain.class, "callbackManager");
        Object login = ((Map<Integer, Object>) field(manager, CallbackManagerImpl.class, "callbacks"))
                .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        return (FacebookCallback<LoginResult>) field(login, login.getClass(), "val$callback");
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself, so c must be the declaring
        // class; NoSuchFieldException is thrown otherwise.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static View slot(ActivityMain main, int i) {
        // Takes the first RecyclerView under fragment_main; getChildAt(i) counts laid-out rows
        // only, so i must be among the rows shown.
        RecyclerView grid = (RecyclerView) find(main.findViewById(R.id.fragment_main), v -> v instanceof RecyclerView);
        return grid.getChildAt(i).findViewById(R.id.btn_slot);
    }

    private static boolean showsAsset(View v, String path) throws Exception {
        // Compares pixels, not objects: the shown bitmap must equal the asset decoded again. An
        // ImageView without a BitmapDrawable fails the cast, and a missing asset throws.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeStream(v.getContext().getAssets().open(path)));
    }
}
