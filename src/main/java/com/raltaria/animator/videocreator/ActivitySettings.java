/*
 * Shows the settings preferences in the content area, and opens any sub-screen that a preference
 * names in its fragment attribute, with a back stack entry. On the bug report screen, a click on
 * any preference runs logcat on a worker thread, writing to logs/log.txt in the cache folder. The
 * result code and the file path then go through BugReportReceiver, whose handler is made on the
 * main thread. The receiver cancels the progress toast and either shows the failure code or offers
 * the file as a plain-text email attachment through a chooser. The codes are 0 for success, -1
 * when logcat could not run or the wait was interrupted, and -2 when logcat exited with another
 * status.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.files.ShareFileHelper;
import com.raltaria.animator.videocreator.util.MessageUtils;

import java.io.File;
import java.io.IOException;

/**
 * The settings screen: the stage's draw input type and stylus pressure, kept in the default shared
 * preferences as "draw_input_type_key" ("0", "1" or "2") and "stylus_pressure_key", and the bug
 * report screen.
 */
public class ActivitySettings extends AppCompatActivity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    private static final String TAG = "ActivitySettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and adding it again would put a second copy on top.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /** Opens the screen that a preference names in its android:fragment attribute. */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // The preference's fragment attribute holds a class name, which Fragment.instantiate
        // builds with its no-argument constructor; the back stack entry lets back return to the
        // settings list.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, Fragment.instantiate(this, pref.getFragment()))
                .addToBackStack(null)
                .commit();
        return true;
    }

    /** The preferences that the stage reads. */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }

    /**
     * Collects the app's log into a file in the cache folder on a worker and hands the result to
     * BugReportReceiver, which attaches the file to an email.
     */
    public static class BugReportFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.bug_report);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
            // Kept so the receiver can cancel it once the result arrives.
            Toast toast = Toast.makeText(getActivity(), R.string.toast_collecting_logs, Toast.LENGTH_LONG);
            toast.show();
            // The Handler is made on the main thread here, so onReceiveResult runs there and may
            // touch the UI.
            final ResultReceiver receiver = new BugReportReceiver(this, new Handler(), toast);
            final File logFile = new File(new File(getActivity().getCacheDir(), "logs"), "log.txt");
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    try {
                        // The logs folder may not exist yet in a fresh cache folder.
                        logFile.getParentFile().mkdirs();
                        Process process = Runtime.getRuntime()
                                .exec(new String[] {"logcat", "-d", "-f", logFile.getPath()});
                        // With -d, logcat dumps the current log and exits, so waitFor returns;
                        // exit status 0 maps to 0 and any other status to -2.
                        return process.waitFor() == 0 ? 0 : -2;
                    } catch (IOException | InterruptedException e) {
                        Log.e(TAG, "Unable to run logcat", e);
                        return -1;
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    Bundle data = new Bundle();
                    // The path is sent with every code, including failures; the receiver checks
                    // the code first.
                    data.putString("output_file", logFile.getPath());
                    receiver.send(result, data);
                }
            }.execute();
            return true;
        }
    }

    static final class BugReportReceiver extends ResultReceiver {
        final BugReportFragment fragment;
        final Toast toast;

        BugReportReceiver(BugReportFragment fragment, Handler handler, Toast toast)
        {
            super(handler);
            this.fragment = fragment;
            this.toast = toast;
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData)
        {
            toast.cancel();

            // A negative code (-1 or -2) ends here, and the number is shown in the message.
            if (resultCode < 0) {
                Toast.makeText(fragment.getActivity(),
                        fragment.getString(R.string.toast_error_failed_to_collect_logs, resultCode), Toast.LENGTH_LONG).show();
                return;
            }

            String logFile = resultData.getString("output_file");
            if (!TextUtils.isEmpty(logFile)) {
                Activity context = fragment.getActivity();
                // A null URI means the file cannot be shared, which gets the toast in the else
                // branch.
                Uri fileUri = ShareFileHelper.getUriForFile(context, new File(logFile));
                if (fileUri != null) {
                    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(context)
                            .setType("text/plain")
                            .setStream(fileUri)
                            .setSubject("Animation Maker - Bug Report")
                            .setText("Explain issue:\n");

                    builder.addEmailTo("support@studio.example");
                    Intent emailIntent = builder.getIntent();
                    // With no app that handles the intent, startActivity would throw
                    // ActivityNotFoundException, so a toast is shown instead.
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
                Toast.makeText(fragment.getActivity(), R.string.toast_error_log_ouput_file_missing, Toast.LENGTH_LONG).show();
            }
        }
    }
}
