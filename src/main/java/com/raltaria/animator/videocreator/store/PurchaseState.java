package com.raltaria.animator.videocreator.store;

/**
 * Where an audio product stands for the user: not bought, or bought with its sample still to
 * download, downloading, outdated or ready. The labels in R.array.purchase_state_labels and the
 * actions in R.array.product_actions follow this order.
 */
public enum PurchaseState {
    NOT_PURCHASED,
    PURCHASED_DOWNLOAD,
    PURCHASED_DOWNLOADING,
    PURCHASED_UPDATE,
    PURCHASED_READY;

    /** The form a state travels in as a string. */
    public final String value = name();

    public static PurchaseState fromValue(String value) {
        return valueOf(value);
    }
}
