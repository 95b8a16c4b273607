/*
 * Checks how the auth error callback reacts to failures from a token request. The first error
 * comes back asynchronously from requestToken, and the later ones are passed to onError directly.
 * A recoverable consent error is expected to launch its own intent for a result, and a Play
 * services availability error to show a dialog once the main looper runs.
 */
package com.raltaria.animator.videocreator.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;

import java.lang.reflect.Constructor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {

    @Test
    public void recoverableErrorsStartTheRecoveryIntentOrShowGooglesErrorDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkedBlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
        // The override records each exception and then calls super, so the callback's own handling
        // still runs and the later assertions can see its effects.
        AuthHelper.AuthErrorCallback callback = new AuthHelper.AuthErrorCallback(activity) {
            @Override
            protected void onTokenReceived(String token) {
            }

            @Override
            void onError(Exception exception) {
                errors.add(exception);
                super.onError(exception);
            }
        };
        // No Play services here: the request ends in an error
        AuthHelper.requestToken(callback, new Account("user@example.com", "com.google"), "oauth2:email");
        // The error arrives asynchronously, so the test polls with a timeout; poll returns null on
        // timeout, which fails the instanceof check.
        assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof GoogleAuthException);
        callback.onError(new UserRecoverableAuthException("consent needed", new Intent("com.example.CONSENT")));
        // The shadow keeps each activity started for a result, so this reads what onError launched
        // for the consent intent, together with its request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.example.CONSENT", started.intent.getAction());
        assertEquals(1003, started.requestCode);

        // Only Google's own code creates this exception.
        Constructor<GooglePlayServicesAvailabilityException> create = GooglePlayServicesAvailabilityException.class
                .getDeclaredConstructor(int.class, String.class, Intent.class);
        // The constructor is not public, so it has to be made accessible before newInstance can
        // call it.
        create.setAccessible(true);
        callback.onError(create.newInstance(ConnectionResult.SERVICE_MISSING, "missing", null));
        // Idling the main looper runs any tasks that onError posted before the dialog is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
