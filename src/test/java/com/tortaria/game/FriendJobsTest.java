/*
 * Exercises the friend list, friend requests and HP gift screens end to end. Each test logs in as
 * the seeded player through launchRegistered, opens a screen by tapping, acts on rows found by
 * player name, and then checks two things: the dialog text shown and the player records the
 * GameServer holds afterwards. The assertions rely on the seeded data: Alice can be sent HP, Bob
 * cannot, Carol has a pending request to the seeded player, and one request to REQUEST_TO_SN is
 * already outstanding.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortaria.game.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 31-35: friends, HP gifts sent and collected, friend requests by ID, accepted or rejected. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest extends MainScreenDriver {
    /**
     * Every friend test starts here, so the friend list has already been filled from the server's
     * reply when the test acts on it.
     */
    private ActivityMain friends() {
        ActivityMain main = launchRegistered();
        tap(main, R.id.btn_friends);
        return main;
    }

    /**
     * Reads the server's record, not the app's view, so assertions see what the app's requests
     * actually changed.
     */
    private JSONObject me() {
        return server.player(GameServer.PLAYER_SN);
    }

    /**
     * Resolves a colour resource so it can be compared with a row's background colour.
     */
    private int color(int id) {
        return g.getResources().getColor(id);
    }

    /** Job 31: a selected friend is sent HP; the server records the gift and the row turns grey. */
    @Test
    public void sendHpToSelectedFriend() {
        ActivityMain main = friends();
        // The names are depth first, so the list sits two fragments deep inside the friends
        // screen.
        assertEquals("[FriendFragment, FriendInnerFragment, FriendListFragment]", fragments(main).toString());
        View send = main.findViewById(R.id.btn_send_hp);
        // The send button stays off until a row is selected.
        assertFalse(send.isEnabled());
        tap(row(main, "Alice").findViewById(R.id.bg_view));
        assertEquals(color(R.color.list_row_bg_selected), bg(row(main, "Alice").findViewById(R.id.bg_view)));
        assertTrue(send.isEnabled());
        tap(send);
        assertEquals("已送出體力給好友！", shown());
        // The gift is recorded on both sides: the sender's hp_sent_to and the receiver's gifts.
        assertTrue(me().optJSONArray("hp_sent_to").toString().contains(GameServer.FRIEND_SN));
        assertEquals(1, server.player(GameServer.FRIEND_SN).optJSONArray("gifts").length());
        // Once the message is dismissed, Alice's row shows the disabled colour and the button is
        // off again, as she has now had HP today.
        ok();
        assertEquals(color(R.color.list_row_bg_disabled), bg(row(main, "Alice").findViewById(R.id.bg_view)));
        assertFalse(send.isEnabled());
    }

    /** Job 31: a friend already sent HP today can't be chosen, and with no choice nothing is sent. */
    @Test
    public void nothingSentWithoutSelection() {
        ActivityMain main = friends();
        View send = main.findViewById(R.id.btn_send_hp);
        // Bob was already sent HP, so tapping his row selects nothing.
        tap(row(main, "Bob").findViewById(R.id.bg_view));
        assertFalse(send.isEnabled());
        tap(row(main, "Alice").findViewById(R.id.bg_view));
        // A second tap on the same row clears the selection.
        tap(row(main, "Alice").findViewById(R.id.bg_view));
        assertFalse(send.isEnabled());
        // Pressing the button anyway must show no dialog and make no give_player_hp call.
        tap(send);
        assertEquals("", shown());
        assertEquals(0, server.requestCount("give_player_hp"));
    }

    /** Job 32: the row button removes a friend after a confirmation; "no" keeps them. */
    @Test
    public void removeFriendAfterConfirmation() {
        ActivityMain main = friends();
        tap(row(main, "Alice").findViewById(R.id.list_btn_1));
        assertEquals("要刪除「Alice」這位好友嗎？", shown());
        // dialog_btn_2 is the "no" answer, so the server's friend list must still hold Alice.
        clickInDialog(R.id.dialog_btn_2);
        settle();
        assertTrue(me().optJSONArray("friends").toString().contains(GameServer.FRIEND_SN));
        tap(row(main, "Alice").findViewById(R.id.list_btn_1));
        ok();
        // After "yes", only FRIEND2_SN is left, and the rows follow the server: Alice is gone and
        // Bob stays.
        assertEquals("[\"" + GameServer.FRIEND2_SN + "\"]", me().optJSONArray("friends").toString());
        assertNull(row(main, "Alice"));
        assertNotNull(row(main, "Bob"));
    }

    /** Job 33: a request sent by ID waits for the stranger; cancelling it withdraws it. */
    @Test
    public void addFriendByIdThenCancel() {
        ActivityMain main = friends();
        // The add-friend view lists players, Dave among them, even before an ID is entered.
        tap(main, R.id.btn_add_friend);
        assertNotNull(row(main, "Dave"));
        // The ID typed is the player's UID, while the server files the request under the player's
        // SN.
        enterId(main, GameServer.STRANGER_UID);
        assertEquals("已送出好友邀請！", shown());
        assertTrue(me().optJSONArray("requests_sent").toString().contains(GameServer.STRANGER_SN));
        ok();
        assertEquals("等待對方接受", ((TextView) row(main, "Erin").findViewById(R.id.tv_detail)).getText());
        // On a pending request's row, list_btn_1 withdraws the request instead of removing a
        // friend.
        tap(row(main, "Erin").findViewById(R.id.list_btn_1));
        assertEquals("要取消送給「Erin」的好友邀請嗎？", shown());
        ok();
        assertFalse(me().optJSONArray("requests_sent").toString().contains(GameServer.STRANGER_SN));
        assertNull(row(main, "Erin"));
    }

    /** Job 33: an empty ID asks for one and sends nothing; an unknown ID shows the server's error. */
    @Test
    public void emptyOrUnknownIdAddsNobody() {
        ActivityMain main = friends();
        tap(main, R.id.btn_add_friend);
        // An empty ID is refused before any send_friend_request reaches the server.
        enterId(main, "");
        assertEquals("請輸入好友的 ID", shown());
        assertEquals(0, server.requestCount("send_friend_request"));
        ok();
        // For an unknown ID the dialog shows the server's error text as is, and requests_sent
        // keeps only the seeded request.
        enterId(main, "999999");
        assertEquals("Player not found", shown());
        assertEquals("[\"" + GameServer.REQUEST_TO_SN + "\"]", me().optJSONArray("requests_sent").toString());
    }

    /** Job 34: accepting a request makes a friend and empties the request list. */
    @Test
    public void acceptFriendRequest() {
        ActivityMain main = friends();
        TextView badge = main.findViewById(R.id.tv_badge_accept);
        // The badge count arrives in a separate server reply, so the test polls until it reads 1.
        waitFor("badge", () -> "1".equals(badge.getText().toString()));
        tap(main, R.id.btn_accept_friend);
        assertEquals("想和你成為好友", ((TextView) row(main, "Carol").findViewById(R.id.tv_detail)).getText());
        // Tapping the row itself, not a row button, offers to accept the request.
        tap(row(main, "Carol").findViewById(R.id.bg_view));
        assertEquals("要和「Carol」成為好友嗎？", shown());
        ok();
        assertEquals("已成為好友！", shown());
        assertTrue(me().optJSONArray("friends").toString().contains(GameServer.REQUEST_FROM_SN));
        ok();
        assertNull(row(main, "Carol"));
    }

    /** Job 34: rejecting a request drops it without making a friend. */
    @Test
    public void rejectFriendRequest() {
        ActivityMain main = friends();
        tap(main, R.id.btn_accept_friend);
        // list_btn_2 rejects the request; only the start of the confirmation is checked.
        tap(row(main, "Carol").findViewById(R.id.list_btn_2));
        assertTrue(shown().startsWith("要拒絕「Carol」"));
        ok();
        assertEquals(0, me().optJSONArray("requests_received").length());
        assertFalse(me().optJSONArray("friends").toString().contains(GameServer.REQUEST_FROM_SN));
        assertNull(row(main, "Carol"));
    }

    /** Job 35: the HP screen shows HP/max and the countdown; collecting a gift raises HP. */
    @Test
    public void collectHpGift() {
        ActivityMain main = launchRegistered();
        tap(main, R.id.btn_hp);
        // The HP screen reuses FriendListFragment to list the gifts received.
        assertEquals("[HpFragment, HpInnerFragment, FriendListFragment]", fragments(main).toString());
        View hp = main.findViewById(R.id.fragment_main);
        assertEquals("90/100", ((TextView) hp.findViewById(R.id.tv_hp)).getText());
        String time = ((TextView) hp.findViewById(R.id.tv_time)).getText().toString();
        // The countdown must read 00:01 to 05:59; for example "04:37" passes, while "00:00" and
        // "06:00" fail.
        assertTrue(time, time.matches("0[0-5]:[0-5]\\d") && !time.equals("00:00"));
        // Tapping a gift row collects it: HP goes from the seeded 90 to 100, and only FRIEND2's
        // gift is left.
        tap(row(main, "Alice").findViewById(R.id.bg_view));
        assertEquals("收到好友贈送的體力", shown());
        assertEquals(100, me().optInt("HP"));
        assertEquals("[\"" + GameServer.GIFT_FROM_FRIEND2 + "\"]", me().optJSONArray("gifts").toString());
        ok();
        assertNull(row(main, "Alice"));
        assertEquals("100/100", ((TextView) hp.findViewById(R.id.tv_hp)).getText());
        // The top-bar counter on the main screen shows the new HP as well.
        assertEquals("100", ((TextView) main.findViewById(R.id.tv_hp)).getText());
    }

    /**
     * R.id.btn_add_friend also names the tab button, so the field's own button is found through
     * the field's parent rather than from the activity.
     */
    private void enterId(ActivityMain main, String id) {
        EditText et = (EditText) find(main.findViewById(R.id.fragment_main), v -> v.getId() == R.id.et_id);
        et.setText(id);
        tap(((View) et.getParent()).findViewById(R.id.btn_add_friend));
    }
}
