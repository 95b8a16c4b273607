package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.raltaria.animator.videocreator.files.ShareFileHelper;
import com.raltaria.animator.videocreator.util.MessageUtils;
import com.animationmaker.animationcreator.cartoon.creator.R;

import java.io.File;

/**
 * Receives the result of log collection. On success it opens an email with the log file attached.
 */
final class ActivitySettings$BugReportFragment$3 extends ResultReceiver {
    final ActivitySettings.BugReportFragment val$fragment;
    final Toast val$toast;

    ActivitySettings$BugReportFragment$3(ActivitySettings.BugReportFragment fragment, Handler handler, Toast toast)
    {
        super(handler);
        val$fragment = fragment;
        val$toast = toast;
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData)
    {
        // The toast given at construction is dismissed whatever the result.
        val$toast.cancel();

        // A negative result code means failure, and the code is shown in the message.
        if (resultCode < 0) {
            Toast.makeText(val$fragment.getActivity(),
                    val$fragment.getString(R.string.toast_error_failed_to_collect_logs, resultCode), Toast.LENGTH_LONG).show();
            return;
        }

        String logFile = resultData.getString("output_file");
        if (!TextUtils.isEmpty(logFile)) {
            Activity context = val$fragment.getActivity();
            // Returns null when the file lies outside the paths the provider shares.
            Uri fileUri = ShareFileHelper.getUriForFile(context, new File(logFile));
            if (fileUri != null) {
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(context)
                        .setType("text/plain")
                        .setStream(fileUri)
                        .setSubject("Animation Maker - Bug Report")
                        .setText((CharSequence) "Explain issue:\n");

                builder.addEmailTo("support@studio.example");
                Intent emailIntent = builder.getIntent();
                // Checks that some app can handle the email intent, so the user gets a toast
                // instead of starting a chooser with no targets.
                if (emailIntent.resolveActivity(context.getPackageManager()) == null) {
                    MessageUtils.showToast(R.string.toast_android_share_no_apps_available);
                } else {
                    context.startActivity(Intent.createChooser(emailIntent, null));
                }
            } else {
                MessageUtils.showToast(
                        "Unable to share file. It's outside the paths supported by the provider.");
            }

        } else {
            Toast.makeText(val$fragment.getActivity(), R.string.toast_error_log_ouput_file_missing, Toast.LENGTH_LONG).show();
        }
    }
}
