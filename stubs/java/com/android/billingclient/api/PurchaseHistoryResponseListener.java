/* Stand-in for Google Play Billing's PurchaseHistoryResponseListener (com.android.billingclient:billing, an AAR this build cannot use). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
