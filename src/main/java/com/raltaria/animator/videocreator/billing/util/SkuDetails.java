package com.raltaria.animator.videocreator.billing.util;

/**
 * The store's listing of one in-app product.
 */
public class SkuDetails {
    public final String title;
    public final String description;
    /** Formatted with its currency, e.g. "$1.99". */
    public final String price;

    public SkuDetails(String title, String description, String price) {
        this.title = title;
        this.description = description;
        this.price = price;
    }
}
