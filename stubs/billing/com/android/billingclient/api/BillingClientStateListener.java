// Stand-in for Google Play Billing's client (not served here): the callback of
// BillingClient.startConnection. The stand-in always connects (OK) and never disconnects.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
