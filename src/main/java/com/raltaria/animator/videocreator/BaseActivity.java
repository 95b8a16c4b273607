package com.raltaria.animator.videocreator;

import com.raltaria.animator.videocreator.billing.BillingActivity;
import com.raltaria.animator.videocreator.billing.PremiumFeature;

/**
 * Base of the stage: tells whether the activity can still take UI work, and gates the premium
 * features on their purchase.
 */
public class BaseActivity extends BillingActivity {
    private boolean contentSet;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        contentSet = true;
    }

    /**
     * False once the activity is finishing or destroyed: late callbacks must leave it alone.
     */
    public boolean isActivityValid() {
        return isActive() && !isFinishing();
    }

    /**
     * True once the content view was set, which onCreate skips when it gives up early.
     */
    public boolean isUiReady() {
        return contentSet && isActivityValid();
    }

    /**
     * True only when the feature's SKU or the premium SKU is owned. Otherwise, with showPurchase,
     * it opens the premium features screen for the feature.
     */
    public boolean isFeatureUnlocked(PremiumFeature feature, boolean showPurchase) {
        if (isPurchased(feature.sku) || isPurchased(PremiumFeature.FEATURE_PREMIUM.sku)) {
            return true;
        }
        if (showPurchase) {
            startActivity(ActivityPremiumFeatures.createIntent(this, feature));
        }
        return false;
    }
}
