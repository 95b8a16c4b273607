package com.raltaria.animator.videocreator.auth;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Lets the user recover from a Google auth error, run on the UI thread.
 */
final class AuthErrorRunnable implements Runnable {

  final AuthHelper.AuthErrorCallback owner;
  final Exception exception;

  AuthErrorRunnable(AuthHelper.AuthErrorCallback owner, Exception exception) {
    this.owner = owner;
    this.exception = exception;
  }

  @Override
  public final void run() {
    // Checked first because GooglePlayServicesAvailabilityException extends
    // UserRecoverableAuthException and would otherwise take the second branch.
    if (exception instanceof GooglePlayServicesAvailabilityException) {
      final int connectionStatusCode = ((GooglePlayServicesAvailabilityException) exception
          ).getConnectionStatusCode();
      Dialog dialog =
          GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, owner
              .activity, 1004);
      dialog.show();
    } else if (exception instanceof UserRecoverableAuthException) {
      Intent intent = ((UserRecoverableAuthException) exception).getIntent();
      // The result comes back to the activity's onActivityResult with request code 1003. Other
      // exception types are ignored.
      owner.activity.startActivityForResult(
          intent, 1003);
    }
  }
}
