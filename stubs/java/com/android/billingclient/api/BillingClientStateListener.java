/* Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient:billing, an AAR this build cannot use). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
