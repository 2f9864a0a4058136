// Stand-in for Google Play Billing's client (not served here): one purchase of one product. The
// stand-in itself makes none unless a test asks for one (see BillingClient's test hook); tests
// build them with the public constructor.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;

    /**
     * A paid (PURCHASED), not yet acknowledged purchase. For tests and for the stand-in's own
     * paid flow only.
     */
    public Purchase(String sku, String orderId, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Identifies the purchase; consuming it takes this token.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * One of PurchaseState; always PURCHASED here.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", orderId=" + orderId + ", purchaseToken=" + purchaseToken + "}";
    }

    /**
     * Values of getPurchaseState().
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    /**
     * The answer of BillingClient.queryPurchases: a result and the owned purchases.
     */
    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList == null
                    ? null
                    : Collections.unmodifiableList(new ArrayList<>(purchasesList));
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        /**
         * The owned purchases with OK (empty when none); null with any other response code.
         */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
