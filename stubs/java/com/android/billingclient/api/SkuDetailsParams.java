/* Stand-in for Google Play Billing's SkuDetailsParams (com.android.billingclient:billing, an AAR this build cannot use). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    List<String> getSkusList() {
        return skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> skus = new ArrayList<String>();

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<String>(skus);
            return this;
        }

        /**
         * The type is ignored; Play Billing keeps it, and its build() throws when it is unset.
         */
        public Builder setType(String type) {
            return this; // only in-app products here
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
