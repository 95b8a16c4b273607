/*
 * Robolectric tests of the premium features screen and of the purchase gate that BaseActivity
 * subclasses inherit. Screen tests open it through createIntent from a GatedActivity, with or
 * without a feature to highlight. They then check the list rows, the premium card, toasts and
 * whether the screen finishes. Gate tests call isFeatureUnlocked directly and look at which
 * activity, if any, it starts. TestBilling marks SKUs as owned or billing as unavailable before
 * activities are built, and resetBilling clears those switches after every test so they don't
 * carry into the next.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.TestBilling;
import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.billing.PremiumFeature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityPremiumFeaturesTest {

    /** A screen built on the stage's base class, to reach the purchase gate. */
    public static class GatedActivity extends BaseActivity {
    }

    @After
    public void resetBilling() {
        TestBilling.reset();
    }

    /**
     * The caller gives createIntent a context from a BaseActivity subclass. Passing null as the
     * feature opens the plain list.
     */
    private ActivityPremiumFeatures start(PremiumFeature feature) {
        Activity caller = Robolectric.buildActivity(GatedActivity.class).setup().get();
        Intent intent = ActivityPremiumFeatures.createIntent(caller, feature);
        return Robolectric.buildActivity(ActivityPremiumFeatures.class, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeaturesWithTheirPrices() {
        // Without a feature the card stays gone and no toast is shown. There are three rows, each
        // with a price in its purchase button.
        ActivityPremiumFeatures activity = start(null);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.featuresList);
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(0);
        assertTrue(text(row, R.id.purchaseBtn).startsWith("$"));
        assertEquals(View.GONE, activity.findViewById(R.id.premiumFeature).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void openedForAFeatureShowsThePremiumCardAndTheFeatureFirst() {
        // Opened for one feature, the premium package card appears above the list with its own
        // price, and the chosen feature moves to the first row.
        ActivityPremiumFeatures activity = start(PremiumFeature.FEATURE_MORE_LAYERS);
        View card = activity.findViewById(R.id.premiumFeature);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Premium", text(card, R.id.title));
        assertEquals("$4.99", text(card, R.id.purchaseBtn));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.featuresList);
        assertEquals("More layers", text(list.getChildAt(0), R.id.title));
    }

    @Test
    public void buyingEndsUnpaid() {
        // Buys from both the card and the first row, then idles the main looper so the posted
        // purchase results run. Nothing is owned afterwards, so every buy button stays visible and
        // every purchased mark stays gone.
        ActivityPremiumFeatures activity = start(PremiumFeature.FEATURE_IMPORT_AUDIO);
        View card = activity.findViewById(R.id.premiumFeature);
        card.findViewById(R.id.purchaseBtn).performClick();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.featuresList);
        list.getChildAt(0).findViewById(R.id.purchaseBtn).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertFalse(activity.isPurchased(PremiumFeature.FEATURE_PREMIUM.sku));
        assertEquals(View.VISIBLE, card.findViewById(R.id.purchaseBtn).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.purchasedView).getVisibility());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.purchasedView).getVisibility());
        }
    }

    @Test
    public void withoutBillingShowsTheToastAndCloses() {
        // Billing is switched off before the screen starts, because the toast and the finishing
        // are checked right after setup.
        TestBilling.setUnavailable();
        ActivityPremiumFeatures activity = start(null);
        assertEquals(activity.getString(R.string.toast_inapp_not_available),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGateRefusesAFeatureNotOwnedAndOpensThePremiumScreen() {
        GatedActivity activity = Robolectric.buildActivity(GatedActivity.class).setup().get();
        // With false, the gate only answers and starts no activity.
        assertFalse(activity.isFeatureUnlocked(PremiumFeature.FEATURE_IMPORT_AUDIO, false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With true, the gate also opens the premium screen, passing the feature's enum name in
        // the active_feature extra.
        assertFalse(activity.isFeatureUnlocked(PremiumFeature.FEATURE_IMPORT_AUDIO, true));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPremiumFeatures.class.getName(), started.getComponent().getClassName());
        assertEquals("FEATURE_IMPORT_AUDIO", started.getStringExtra("active_feature"));
    }

    @Test
    public void theGateAllowsAnOwnedFeatureOrThePremiumPackage() {
        // Owning one feature's SKU unlocks that feature alone. Another feature is still refused.
        TestBilling.own(PremiumFeature.FEATURE_MORE_LAYERS.sku);
        GatedActivity activity = Robolectric.buildActivity(GatedActivity.class).setup().get();
        assertTrue(activity.isFeatureUnlocked(PremiumFeature.FEATURE_MORE_LAYERS, true));
        assertFalse(activity.isFeatureUnlocked(PremiumFeature.FEATURE_IMPORT_AUDIO, false));

        // Once the premium SKU is owned, a fresh activity unlocks a feature it doesn't own
        // separately, and opens no premium screen even when asked to.
        TestBilling.own(PremiumFeature.FEATURE_PREMIUM.sku);
        activity = Robolectric.buildActivity(GatedActivity.class).setup().get();
        assertTrue(activity.isFeatureUnlocked(PremiumFeature.FEATURE_IMPORT_AUDIO, true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
