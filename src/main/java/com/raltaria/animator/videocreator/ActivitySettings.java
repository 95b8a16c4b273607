package com.raltaria.animator.videocreator;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.animationmaker.animationcreator.cartoon.creator.R;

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
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /** Opens the screen that a preference names in its android:fragment attribute. */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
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
     * ActivitySettings$BugReportFragment$3, which attaches the file to an email. That receiver is a
     * top-level class with an anonymous class's name: javac skips $3 when it compiles both files
     * together, but compiling this one alone, a third anonymous class here would overwrite it.
     */
    public static class BugReportFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.bug_report);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
            Toast toast = Toast.makeText(getActivity(), R.string.toast_collecting_logs, Toast.LENGTH_LONG);
            toast.show();
            final ResultReceiver receiver = new ActivitySettings$BugReportFragment$3(this, new Handler(), toast);
            final File logFile = new File(new File(getActivity().getCacheDir(), "logs"), "log.txt");
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    try {
                        logFile.getParentFile().mkdirs();
                        Process process = Runtime.getRuntime()
                                .exec(new String[] {"logcat", "-d", "-f", logFile.getPath()});
                        return process.waitFor() == 0 ? 0 : -2;
                    } catch (IOException | InterruptedException e) {
                        Log.e(TAG, "Unable to run logcat", e);
                        return -1;
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    Bundle data = new Bundle();
                    data.putString("output_file", logFile.getPath());
                    receiver.send(result, data);
                }
            }.execute();
            return true;
        }
    }
}
