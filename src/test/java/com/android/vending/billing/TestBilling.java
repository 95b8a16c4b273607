package com.android.vending.billing;

/**
 * Test-only switches of the billing stand-in: owning a SKU as if it was bought, or a device
 * without billing. Tests that use them call reset() after.
 */
public final class TestBilling {

    public static void own(String sku) {
        InAppBillingService.purchases.put(sku, "test-token");
    }

    public static void setUnavailable() {
        InAppBillingService.billingSupported = false;
    }

    public static void reset() {
        InAppBillingService.purchases.clear();
        InAppBillingService.billingSupported = true;
    }
}
