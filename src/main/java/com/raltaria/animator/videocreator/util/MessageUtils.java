package com.raltaria.animator.videocreator.util;

import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.App;

/**
 * Toasts on the application context, and error logging, for code that holds no context.
 */
public class MessageUtils {

    private static final String TAG = "MessageUtils";

    public static void showToast(int resId) {
        showToast(App.getAppContext().getString(resId));
    }

    public static void showToast(String message) {
        Toast.makeText(App.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** Logs the error and shows it to the user. */
    public static void showError(String message) {
        logError(message);
        showToast(message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
