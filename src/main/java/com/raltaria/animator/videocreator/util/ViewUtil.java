package com.raltaria.animator.videocreator.util;

import android.view.View;

/**
 * View helpers.
 */
public class ViewUtil {

    /** Enables or disables view, and dims it while disabled. */
    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
    }
}
