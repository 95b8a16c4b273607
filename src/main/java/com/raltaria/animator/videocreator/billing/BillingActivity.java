package com.raltaria.animator.videocreator.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.InAppBillingService;
import com.raltaria.animator.videocreator.billing.util.SkuDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the screens that sell or check in-app products. When created it connects to the billing
 * service and loads the inventory: the features' details and the owned SKUs. The service answers
 * on the main thread, after the subclass's onCreate, and the hooks tell the subclass the outcome.
 */
public class BillingActivity extends AppCompatActivity {
    /** The features' details by SKU. */
    protected final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /** Owned SKUs with their purchase tokens. Read from background threads too. */
    protected final Map<String, String> purchaseMap = new ConcurrentHashMap<>();
    /** Details of the products handed to loadProductDetails, by product id. */
    protected final Map<String, SkuDetails> products = new HashMap<>();
    protected boolean inventoryLoaded;

    private boolean active;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable inventoryQuery = new Runnable() {
        @Override
        public void run() {
            if (!InAppBillingService.isBillingSupported()) {
                onBillingUnavailable();
                return;
            }
            List<String> skus = new ArrayList<>();
            for (PremiumFeature feature : PremiumFeature.values()) {
                skus.add(feature.sku);
            }
            putSkuDetails(skus, skuDetailsMap);
            // Updated in place, so readers on other threads never see an owned SKU missing
            Map<String, String> owned = InAppBillingService.getPurchases();
            purchaseMap.putAll(owned);
            purchaseMap.keySet().retainAll(owned.keySet());
            inventoryLoaded = true;
            onInventoryLoaded();
            refreshPurchaseStates();
            onLoadingFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        handler.post(inventoryQuery);
    }

    @Override
    protected void onDestroy() {
        active = false;
        handler.removeCallbacks(inventoryQuery);
        super.onDestroy();
    }

    /**
     * True from creation until the activity is destroyed.
     */
    public boolean isActive() {
        return active;
    }

    public boolean isPurchased(String productId) {
        return purchaseMap.containsKey(productId);
    }

    /**
     * Runs the purchase flow for sku, then loads the inventory again, so a bought SKU shows as
     * owned.
     */
    public void purchase(String sku) {
        InAppBillingService.purchase(sku);
        handler.post(inventoryQuery);
    }

    /**
     * Loads the billing details of the given products into products.
     */
    public void loadProductDetails(String[] productIds) {
        putSkuDetails(Arrays.asList(productIds), products);
    }

    /**
     * Returns the samples of the owned products among productIds that are downloaded, never null.
     */
    public FeatureInfo.SampleInfo[] loadSampleInfo(String[] productIds) {
        List<FeatureInfo.SampleInfo> samples = new ArrayList<>();
        for (String productId : productIds) {
            File file = FeatureInfo.getSampleFile(this, productId);
            if (isPurchased(productId) && file.isFile()) {
                samples.add(new FeatureInfo.SampleInfo(file.getPath()));
            }
        }
        return samples.toArray(new FeatureInfo.SampleInfo[0]);
    }

    private static void putSkuDetails(Collection<String> skus, Map<String, SkuDetails> details) {
        for (String[] row : InAppBillingService.getSkuDetails(skus)) {
            details.put(row[0], new SkuDetails(row[1], row[2], row[3]));
        }
    }

    /**
     * Called on the main thread when skuDetailsMap and purchaseMap are loaded.
     */
    public void onInventoryLoaded() {
    }

    /**
     * Called instead of the inventory hooks when the device offers no billing.
     */
    public void onBillingUnavailable() {
    }

    /**
     * Called after onInventoryLoaded.
     */
    public void onLoadingFinished() {
    }

    /**
     * Called when the owned products may have changed: after each inventory load, and by callers
     * once they handed product ids to loadProductDetails.
     */
    public void refreshPurchaseStates() {
    }
}
