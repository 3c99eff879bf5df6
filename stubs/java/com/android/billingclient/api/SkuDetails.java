/* Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing, an AAR this build cannot use). */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
