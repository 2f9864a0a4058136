// Stand-in for Google Play Billing's client (not served here): a device without payment. The
// connection succeeds, nothing is owned, every asked sku is described at one price, and a purchase
// flow ends without payment (USER_CANCELED). Callbacks arrive on the main looper.
//
// Test hook: only tests set it. testOwnedPurchases (owned, unconsumed purchases; empty by default)
// is the only way to make this client report a payment. Nothing in src/main may set it. It is
// static, so it outlives a test: tests that set it call resetTestHooks() afterwards.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BillingClient {

    /**
     * Test hook: only tests set it. The owned, unconsumed purchases that queryPurchases(INAPP)
     * reports; consumeAsync removes one by token.
     */
    public static final List<Purchase> testOwnedPurchases = new CopyOnWriteArrayList<>();

    /**
     * Test hook: only tests call it. Back to a device without payment: nothing owned.
     */
    public static void resetTestHooks() {
        testOwnedPurchases.clear();
    }

    /**
     * The price every SkuDetails of this stand-in shows.
     */
    static final String PRICE = "NT$30";

    public static Builder newBuilder(Context context) {
        // The context is not needed: nothing here talks to the Play Store.
        return new Builder();
    }

    /**
     * Connects asynchronously; the listener gets onBillingSetupFinished(OK) on the main looper,
     * and isReady() is true from then on.
     */
    public abstract void startConnection(BillingClientStateListener listener);

    public abstract boolean isReady();

    /**
     * Synchronous. While not ready: SERVICE_DISCONNECTED and a null list. Otherwise OK and, for
     * INAPP, the owned purchases (none unless a test set them); for any other type an empty list.
     */
    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    /**
     * Answers on the main looper: OK with one SkuDetails (price "NT$30") per asked sku, in order.
     * No type set: DEVELOPER_ERROR with a null list. While not ready: SERVICE_DISCONNECTED.
     */
    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    /**
     * Returns OK, then the PurchasesUpdatedListener gets (USER_CANCELED, null) on the main looper:
     * no payment is made. No SkuDetails: DEVELOPER_ERROR returned.
     * Sku already owned: ITEM_ALREADY_OWNED returned. While not ready: SERVICE_DISCONNECTED
     * returned. A flow not started delivers nothing to the listener.
     */
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    /**
     * Answers (OK, token) on the main looper and forgets the owned purchase with that token, if
     * any. No token: DEVELOPER_ERROR. While not ready: SERVICE_DISCONNECTED.
     */
    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    /**
     * Product types.
     */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    /**
     * Values of BillingResult.getResponseCode().
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepted; this stand-in has no pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * @throws IllegalArgumentException when no PurchasesUpdatedListener was set.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new StandInClient(listener);
        }
    }

    /**
     * The only implementation: see the class comment for what it answers.
     */
    private static final class StandInClient extends BillingClient {
        private final PurchasesUpdatedListener purchasesUpdatedListener;
        private volatile boolean ready = false;

        private StandInClient(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
        }

        private static BillingResult result(int responseCode) {
            return new BillingResult(responseCode, "");
        }

        private static BillingResult disconnected() {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected: call startConnection first");
        }

        private static void postToMain(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                    if (listener != null)
                        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
                }
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!ready)
                return new Purchase.PurchasesResult(disconnected(), null);
            List<Purchase> owned = SkuType.INAPP.equals(skuType)
                    ? new ArrayList<>(testOwnedPurchases)
                    : Collections.<Purchase>emptyList();
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned);
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
            final BillingResult billingResult;
            final List<SkuDetails> details;
            if (!ready) {
                billingResult = disconnected();
                details = null;
            } else if (params == null || params.getSkuType() == null) {
                billingResult = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No sku type given");
                details = null;
            } else {
                billingResult = result(BillingResponseCode.OK);
                details = new ArrayList<>();
                for (String sku : params.getSkusList())
                    details.add(new SkuDetails(sku, PRICE));
            }
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onSkuDetailsResponse(billingResult, details);
                }
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!ready)
                return disconnected();
            if (params == null || params.getSkuDetails() == null)
                return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails given");
            final String sku = params.getSkuDetails().getSku();
            for (Purchase owned : testOwnedPurchases) {
                if (owned.getSku() != null && owned.getSku().equals(sku))
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned: " + sku);
            }
            postToMain(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED, "No payment on this device"), null);
                }
            });
            return result(BillingResponseCode.OK);
        }

        @Override
        public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
            final BillingResult billingResult;
            final String token = params == null ? null : params.getPurchaseToken();
            if (!ready) {
                billingResult = disconnected();
            } else if (token == null) {
                billingResult = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No purchase token given");
            } else {
                for (Purchase owned : testOwnedPurchases) {
                    if (token.equals(owned.getPurchaseToken()))
                        testOwnedPurchases.remove(owned);
                }
                billingResult = result(BillingResponseCode.OK);
            }
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onConsumeResponse(billingResult, token);
                }
            });
        }
    }
}
