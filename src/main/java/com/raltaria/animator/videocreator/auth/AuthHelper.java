package com.raltaria.animator.videocreator.auth;

import android.accounts.Account;
import android.app.Activity;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * Requests a Google OAuth2 token through Google Play services on a worker thread.
 */
public class AuthHelper {

    private static final String TAG = "AuthHelper";

    /** Requests the token of the account for the scope ("oauth2:" and the scope URLs). */
    public static void requestToken(final AuthErrorCallback callback, final Account account, final String scope) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onTokenReceived(GoogleAuthUtil.getToken(callback.activity, account, scope));
                } catch (IOException | GoogleAuthException e) {
                    callback.onError(e);
                }
            }
        }).start();
    }

    /**
     * Receives the token, on the worker thread. Errors the user can fix are shown on the activity,
     * whose onActivityResult gets request code 1003 (after the recovery intent) or 1004 (after
     * Google's error dialog).
     */
    public abstract static class AuthErrorCallback {

        final Activity activity;

        protected AuthErrorCallback(Activity activity) {
            this.activity = activity;
        }

        protected abstract void onTokenReceived(String token);

        void onError(Exception exception) {
            Log.e(TAG, "Token request failed", exception);
            activity.runOnUiThread(new AuthErrorRunnable(this, exception));
        }
    }
}
