// Stand-in for Google Play Billing's client (not served here): receives the end of each purchase
// flow. The stand-in reports (USER_CANCELED, null) unless a test set the next flow paid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /**
     * @param purchases the purchases made, only with OK; null otherwise.
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
