package com.raltaria.animator.videocreator.billing;

/**
 * Features that are sold, each with its in-app product SKU. FEATURE_PREMIUM unlocks all of them.
 */
public enum PremiumFeature {
    FEATURE_PREMIUM("com.raltaria.animator.videocreator.iap.premium"),
    FEATURE_IMPORT_AUDIO("com.raltaria.animator.videocreator.iap.import_audio"),
    FEATURE_MORE_LAYERS("com.raltaria.animator.videocreator.iap.more_layers");

    public final String sku;

    PremiumFeature(String sku) {
        this.sku = sku;
    }
}
