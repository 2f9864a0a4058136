/*
 * Handles the server's reply to a billing Purchase. On success it broadcasts BUY_DIAMOND with the
 * diamond count and the retrieve flag, then consumes the purchase through Global.
 * Duplicate-transaction and already-shipped failures also consume it. Any other failure, including
 * a null response, broadcasts BUY_DIAMOND_FAILED and leaves the purchase unconsumed.
 */
package com.tortaria.game;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.tortaria.game.interfaces.ApiReceiver;

import org.json.JSONObject;

class PurchaseReceiver implements ApiReceiver {

    final Global global;
    final boolean retrieve;
    final Purchase purchase;

    PurchaseReceiver(final Global global, final boolean retrieve, final Purchase purchase) {
        this.global = global;
        this.retrieve = retrieve;
        this.purchase = purchase;
    }

    @Override
    public void apiSuccess(String tag, JSONObject response) {
        final Intent intent = new Intent("com.tortaria.game.BUY_DIAMOND");
        // optInt yields 0 when the response lacks the field.
        intent.putExtra("buy_diamond", response.optInt("buy_diamond"));
        intent.putExtra("is_retrieve", retrieve);
        LocalBroadcastManager.getInstance(global).sendBroadcast(intent);
        global.consumePurchase(purchase);
    }

    @Override
    public void apiFailed(String tag, JSONObject response) {
        if(response == null || !(response.optString("code").equals("Duplicate Transaction ID") || response.optString("code").equals("This order has been shipped"))) {
            final Intent intent = new Intent("com.tortaria.game.BUY_DIAMOND_FAILED");
            intent.putExtra("is_retrieve", retrieve);
            LocalBroadcastManager.getInstance(global).sendBroadcast(intent);
            return;
        }
        global.consumePurchase(purchase);
    }
}
