/*
 * Robolectric tests drive ActivityMain through the bag, the avatar picker, the card draw and the
 * diamond shop, checking each screen against the fake GameServer's player record and against card
 * images read from the app's assets. Each test launches a registered player into the shared main
 * field, which the private helpers then search. waitForView walks the fragment tree, child
 * fragment managers included, for the RecyclerView owned by a fragment of a given class, and slot
 * and shows compare a cell's bitmap with an asset. Purchases are queued in
 * BillingClient.testOwnedPurchases before launch, and WeChat Pay's answer is delivered by
 * wechatPays after an order dialog.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tortaria.game.server.GameServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShopAndBagTest extends AppDriver {
    /**
     * Every test plays as the same registered player, so all server lookups use this one serial.
     */
    private static final String SN = GameServer.PLAYER_SN;
    /**
     * Set by each test through launchRegistered before any helper runs; openDiamondShop and
     * waitForView dereference it and throw a NullPointerException if it is still null.
     */
    private ActivityMain main;


    /** Job 23: the bag shows the player's cards, the avatar highlighted; a tap opens the card pager, back returns. */
    @Test
    public void viewBag() throws Exception {
        main = launchRegistered();
        main.findViewById(R.id.btn_bag).performClick();
        RecyclerView grid = waitForView(BagInnerFragment.class);
        JSONArray bag = server.player(SN).optJSONArray("bag");
        // The grid must hold one cell per entry of the server's bag array.
        assertEquals(bag.length(), grid.getAdapter().getItemCount());
        // The pressed image on slot 0 marks the card in use as the avatar, while the other slots,
        // such as position 5 with card 007, use the plain button image.
        assertTrue(shows(slot(grid, 0), "files/card/001_btn_pressed.png"));
        assertTrue(shows(slot(grid, 5), "files/card/007_btn.png"));
        // In the plain bag a long press opens no dialog, unlike in the avatar picker tested below.
        slot(grid, 1).performLongClick();
        assertNull(dialog());
        slot(grid, 1).performClick();
        settle();
        assertTrue(fragments(main).contains("CardSlideFragment"));
        ViewPager pager = main.findViewById(R.id.card_pager);
        // The pager opens on the tapped position, 1, and the left-turn button is visible there.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_turn_left).getVisibility());
        main.onBackPressed();
        settle();
        assertTrue(fragments(main).contains("BagInnerFragment"));
    }

    /** Job 47: a long press on a card in the avatar picker shows the card full screen. */
    @Test
    public void longPressShowsFullCard() throws Exception {
        main = launchRegistered();
        main.findViewById(R.id.btn_avatar).performClick();
        settle();
        main.findViewById(R.id.btn_change_avatar).performClick();
        RecyclerView grid = waitForView(BagInnerFragment.class);
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(slot(grid, 1).performLongClick());
        ImageView full = dialog().findViewById(R.id.dialog_full_image);
        assertTrue(shows(full.getDrawable(), "files/card/002_big.png"));
    }

    /** Job 24: drawing a card costs diamonds, spins and shows the card; without diamonds the no-diamond screen leads to the diamond tab. */
    @Test
    public void drawCard() throws Exception {
        main = launchRegistered();
        main.findViewById(R.id.btn_shop).performClick();
        settle();
        assertTrue(fragments(main).contains("DrawCardFragment"));
        ImageView card = main.findViewById(R.id.iv_draw_card);
        main.findViewById(R.id.btn_confirm).performClick();
        TextView diamonds = main.findViewById(R.id.tv_diamond);
        // The counter starts at 100, so after one draw it must read 100 minus DRAW_COST, and the
        // test waits for that.
        waitFor("draw", () -> diamonds.getText().toString().equals(String.valueOf(100 - GameServer.DRAW_COST)));
        // Advances the main looper 1600 ms so the spin finishes before the drawn card's image is
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(shows(card, "files/card/001_btn.png"));
        assertEquals(100 - GameServer.DRAW_COST, server.player(SN).optInt("diamond"));
        assertEquals(7, server.player(SN).optJSONArray("bag").length());

        main.findViewById(R.id.btn_confirm).performClick();
        // With the server's diamonds one short of DRAW_COST, the next confirm cannot pay, so the
        // bag must stay at 7 and the card image must turn into shop_diamondnotenough.
        server.setDiamond(SN, GameServer.DRAW_COST - 1);
        main.findViewById(R.id.btn_confirm).performClick();
        waitFor("no diamond", () -> main.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.shop_diamondnotenough, shadowOf(card.getDrawable()).getCreatedFromResId());
        assertEquals(7, server.player(SN).optJSONArray("bag").length());
        // Confirm on the no-diamond screen leads to the diamond tab, ShopDiamondFragment.
        main.findViewById(R.id.btn_confirm).performClick();
        settle();
        assertTrue(fragments(main).contains("ShopDiamondFragment"));
    }

    /** Job 25: the China build lists the packs and pays through WeChat; with WeChat not installed the no-WeChat message shows. */
    @Test
    public void buyDiamondWithoutWechat() throws Exception {
        main = launchRegistered();
        RecyclerView list = openDiamondShop();
        // Three packs are listed, and the first row's texts include 60.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(texts(list.getChildAt(0)).contains("60"));
        list.getChildAt(0).findViewById(R.id.bg_view).performClick();
        waitFor("order", () -> dialog() != null);
        // The whole dialog text must equal the no-WeChat message, and no diamonds are added.
        assertEquals(main.getString(R.string.msg_no_wechat_pay), texts(dialog().getWindow().getDecorView()));
        assertEquals(100, server.player(SN).optInt("diamond"));
    }

    /** Job 25: a purchase left unfinished is credited at launch and consumed; a second credit of the same order is consumed silently. */
    @Test
    public void retrieveUnfinishedPurchase() throws Exception {
        // The arguments are the product id, the order id and the purchase token; the order id is
        // what makes the second credit a duplicate.
        Purchase purchase = new Purchase("diamond_60", "GPA.0001", "token-1");
        // Queued before launch so the launch-time check finds the purchase still owned.
        BillingClient.testOwnedPurchases.add(purchase);
        main = launchRegistered();
        waitFor("credit", () -> dialog() != null);
        assertEquals(main.getString(R.string.msg_retrieve_diamond) + 60 + main.getString(R.string.amount_of_diamond),
                texts(dialog().getWindow().getDecorView()));
        // 100 seeded diamonds plus the 60 pack gives 160, and an empty list shows that the
        // purchase was consumed.
        assertEquals(160, server.player(SN).optInt("diamond"));
        assertTrue(BillingClient.testOwnedPurchases.isEmpty());

        dialog().dismiss();
        // Queuing the same purchase again and relaunching replays an order that was already
        // credited.
        BillingClient.testOwnedPurchases.add(purchase);
        main = launchRegistered();
        waitFor("consume", BillingClient.testOwnedPurchases::isEmpty);
        assertNull(dialog());
        // The server sees two buy_diamond requests, yet the balance stays at 160 and no dialog
        // shows.
        assertEquals(2, server.requestCount("buy_diamond"));
        assertEquals(160, server.player(SN).optInt("diamond"));
    }

    /** Job 25: with two purchases credited at launch, the counter ends at the server's total even when the older reply comes last. */
    @Test
    public void creditsApplyInTheOrderMade() {
        BillingClient.testOwnedPurchases.add(new Purchase("diamond_60", "GPA.0001", "token-1"));
        BillingClient.testOwnedPurchases.add(new Purchase("diamond_330", "GPA.0002", "token-2"));
        // Delaying the first buy_diamond reply by 500 makes the older purchase's answer arrive
        // after the newer one.
        server.delayNextReply("buy_diamond", 500);
        main = launchRegistered();
        waitFor("credits", BillingClient.testOwnedPurchases::isEmpty);
        settle();
        // 100 + 60 + 330 = 490 on the server, and the counter must show that total rather than
        // whatever the last reply carried.
        assertEquals(490, server.player(SN).optInt("diamond"));
        assertEquals("490", ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
    }

    /** Job 46: WeChat Pay's answer returns to the app; an unpaid order shows the failure, a paid one credits diamonds. */
    @Test
    public void wechatPayCallback() throws Exception {
        main = launchRegistered();
        RecyclerView list = openDiamondShop();
        list.getChildAt(0).findViewById(R.id.bg_view).performClick();
        waitFor("order", () -> dialog() != null);
        // The order dialog is dismissed first, so the dialog awaited after wechatPays can only
        // come from the payment check.
        dialog().dismiss();
        wechatPays();
        waitFor("check", () -> dialog() != null);
        // The server still marks the order unpaid, so the check reports it and the diamonds stay
        // at 100.
        assertEquals("Order not paid", texts(dialog().getWindow().getDecorView()));
        assertEquals(100, server.player(SN).optInt("diamond"));
        dialog().dismiss();

        // From here the server reports WeChat orders as paid, so row 1, the 330 pack, credits 100
        // + 330 = 430.
        server.setWechatOrderPaid(true);
        list.getChildAt(1).findViewById(R.id.bg_view).performClick();
        waitFor("order", () -> dialog() != null);
        dialog().dismiss();
        wechatPays();
        waitFor("credit", () -> dialog() != null);
        assertEquals(main.getString(R.string.msg_bought_diamond) + 330 + main.getString(R.string.amount_of_diamond),
                texts(dialog().getWindow().getDecorView()));
        assertEquals(430, server.player(SN).optInt("diamond"));
        assertEquals("430", ((TextView) main.findViewById(R.id.tv_diamond)).getText().toString());
    }

    /** The WeChat app's part: it starts the pay entry activity with a successful PayResp. */
    private void wechatPays() {
        PayResp resp = new PayResp();
        // ERR_OK stands for a successful payment, and the pay entry activity must finish as soon
        // as it has handled it.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(wechatAnswers(resp, com.tortaria.game.han.wxapi.WXPayEntryActivity.class).isFinishing());
    }

    /**
     * Waits until the list has laid out a row, because callers index it with getChildAt.
     */
    private RecyclerView openDiamondShop() {
        main.findViewById(R.id.btn_diamond).performClick();
        RecyclerView list = waitForView(ShopListFragment.class);
        waitFor("products", () -> list.getChildCount() > 0);
        return list;
    }


    private RecyclerView waitForView(Class<? extends Fragment> type) {
        // A one-element array lets the lambda pass the found view out; the extra child-count check
        // keeps later slot lookups from hitting rows that are not laid out yet.
        RecyclerView[] found = new RecyclerView[1];
        waitFor(type.getSimpleName(), () -> (found[0] = find(main.getSupportFragmentManager(), type)) != null
                && found[0].getChildCount() > 0);
        return found[0];
    }

    /**
     * Depth-first: each fragment is checked, then its child fragments, and the first match with a
     * view wins. The cast requires that fragment's root view to be a RecyclerView, and null means
     * no fragment of the type exists.
     */
    private static RecyclerView find(FragmentManager fm, Class<? extends Fragment> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null)
                return (RecyclerView) f.getView();
            RecyclerView inner = find(f.getChildFragmentManager(), type);
            if (inner != null)
                return inner;
        }
        return null;
    }

    private static ImageView slot(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // ends in a NullPointerException here.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_slot);
    }

    private boolean shows(ImageView view, String asset) throws Exception {
        return shows(view.getDrawable(), asset);
    }

    /**
     * Decodes the asset and compares pixels with Bitmap.sameAs, so the drawable must be a
     * BitmapDrawable of the same size and content. try-with-resources closes the asset stream.
     */
    private boolean shows(Drawable drawable, String asset) throws Exception {
        try (InputStream in = g.getAssets().open(asset)) {
            Bitmap expected = BitmapFactory.decodeStream(in);
            return ((BitmapDrawable) drawable).getBitmap().sameAs(expected);
        }
    }
}
