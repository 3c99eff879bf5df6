/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, an AAR this build cannot use).
 * It plays the store: every flow is cancelled by the user (unpaid) unless a test called payNextFlow() first; then the
 * flow is paid with a PURCHASED Purchase of the flow's SKU. Listeners are called on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static boolean payNext;
    private static int orderCount;
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<Purchase>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests: the next billing flow is paid instead of cancelled. */
    public static void payNextFlow() {
        payNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing, and build never checks that it was called; the real Builder throws
         * without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // The client is ready at once and always reports OK, with no service to bind, so
        // onBillingServiceDisconnected is never called here.
        ready = true;
        post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        // Every requested SKU gets details, even unknown ones; the real store leaves those out of
        // the list.
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList())
            details.add(new SkuDetails(sku));
        post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<Purchase>();
        final BillingResult result;
        if (payNext) {
            payNext = false;
            Purchase purchase = new Purchase(params.getSkuDetails().getSku(), "GPA.0000-" + (++orderCount),
                    UUID.randomUUID().toString());
            purchases.add(purchase);
            bought.add(purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
        }
        post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final BillingResult result = ownedResult(params.getPurchaseToken());
        // Consuming removes the purchase, so it also disappears from history; real purchase
        // history still lists consumed purchases.
        purchases.remove(find(params.getPurchaseToken()));
        post(new Runnable() {
            public void run() {
                consumeListener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener ackListener) {
        final BillingResult result = ownedResult(params.getPurchaseToken());
        post(new Runnable() {
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        // skuType is ignored; every purchase held is listed.
        final List<PurchaseHistoryRecord> records = new ArrayList<PurchaseHistoryRecord>();
        for (Purchase purchase : purchases)
            records.add(new PurchaseHistoryRecord(purchase.getPurchaseToken()));
        post(new Runnable() {
            public void run() {
                historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), records);
            }
        });
    }

    private Purchase find(String token) {
        for (Purchase purchase : purchases)
            if (purchase.getPurchaseToken().equals(token))
                return purchase;
        return null;
    }

    private BillingResult ownedResult(String token) {
        return find(token) != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: " + token);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
