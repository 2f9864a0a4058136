// Stand-in for Google Play Billing's client (not served here): which skus of which type
// BillingClient.querySkuDetailsAsync asks about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        this.skusList = skusList;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Never null; empty when no list was set.
     */
    public List<String> getSkusList() {
        return skusList;
    }

    /**
     * One of BillingClient.SkuType; null when none was set.
     */
    public String getSkuType() {
        return skuType;
    }

    public static final class Builder {
        private List<String> skusList;
        private String skuType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            // Copied, so later changes to the caller's list do not leak into the built params.
            this.skusList = skusList == null ? null : new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(skusList), skuType);
        }
    }
}
