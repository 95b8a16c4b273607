package com.android.vending.billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Google Play's in-app billing service (IInAppBillingService, bound from the Play
 * Store app), which no registry serves. It answers SKU details from catalog.tsv beside this file
 * (sku, title, description and price, tab-separated), owns nothing, and every purchase flow ends
 * as if the user cancelled it. Only tests change that, through the package-private fields.
 */
public final class InAppBillingService {
    static volatile boolean billingSupported = true;
    /** Owned SKUs with their purchase tokens. */
    static final Map<String, String> purchases = new ConcurrentHashMap<>();

    private InAppBillingService() {
    }

    public static boolean isBillingSupported() {
        return billingSupported;
    }

    /**
     * Returns the catalog rows {sku, title, description, price} of the given SKUs that exist.
     */
    public static List<String[]> getSkuDetails(Collection<String> skus) {
        List<String[]> details = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                InAppBillingService.class.getResourceAsStream("catalog.tsv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.split("\t");
                if (row.length == 4 && skus.contains(row[0])) {
                    details.add(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("The billing catalog cannot be read", e);
        }
        return details;
    }

    public static Map<String, String> getPurchases() {
        return new HashMap<>(purchases);
    }

    /**
     * The purchase flow: it ends without a purchase, as when the user cancels it.
     */
    public static void purchase(String sku) {
    }
}
