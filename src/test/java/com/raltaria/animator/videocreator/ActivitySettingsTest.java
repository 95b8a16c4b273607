/*
 * Robolectric tests of the settings screen. The first test checks that it answers the
 * application-preferences intent, and that picking the drawing input type and switching stylus
 * pressure store the values under the keys the stage reads. The second test checks that the bug
 * report either toasts the collection failure code or hands the log file to a mail app. clickItem
 * drives preference rows by position and returns whichever fragment then fills the content area.
 * send delivers a log path to BugReportReceiver the way a finished log collection does.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    /**
     * JUnit makes a new test instance for every test, so each test gets a freshly set-up activity.
     */
    private final ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class,
            new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class)).setup().get();

    /**
     * Clicks the row at position in the fragment now shown. It then runs posted work and pending
     * fragment transactions, so a row that opens a sub-screen returns that new fragment.
     */
    private Fragment clickItem(int position) {
        Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
        ((PreferenceFragment) shown).getPreferenceScreen().onItemClick(null, null, position, 0);
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void inputTypeAndStylusPressureAreStoredAsTheStageReadsThem() {
        assertEquals(ActivitySettings.class.getName(), activity.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(activity.getPackageName()), 0).activityInfo.name);
        // Row 0 opens the input type list and item 2 is picked, so the stored string parses to 2.
        // Row 1 is the stylus pressure switch, which is false after one click.
        clickItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        clickItem(1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(2, Integer.parseInt(prefs.getString("draw_input_type_key", "0")));
        assertFalse(prefs.getBoolean("stylus_pressure_key", true));
    }

    @Test
    public void bugReportMailsTheLogFileOrShowsTheFailureCode() throws Exception {
        // Row 2 opens the bug report screen, whose row 0 starts collecting logs.
        clickItem(2);
        ActivitySettings.BugReportFragment fragment = (ActivitySettings.BugReportFragment) clickItem(0);
        // No logcat runs on the test's host: the collection fails.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() < 2; i++) {
            // Polls up to 500 times at 10 ms, about five seconds, until two toasts have been
            // shown. The main looper is idled on each pass so results posted to it run.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Failed to collect logs (error -1)", ShadowToast.getTextOfLatestToast());

        // Registers an activity that accepts plain-text ACTION_SEND, so sharing the log has a
        // target.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // The log is written under the cache's logs folder, which the file provider maps to the
        // content URI asserted below.
        File log = new File(new File(activity.getCacheDir(), "logs"), "log.txt");
        log.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("log");
        }
        send(fragment, log);
        // The started intent carries the mail intent in EXTRA_INTENT, with the log as its stream
        // and a single recipient.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.animationmaker.animationcreator.cartoon.creator.fileprovider/logs/log.txt"),
                email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {"support@studio.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // A file in the files dir lies outside the provider's paths, so sharing fails with a toast
        // instead.
        send(fragment, new File(activity.getFilesDir(), "log.txt"));
        assertEquals("Unable to share file. It's outside the paths supported by the provider.",
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Plays back a finished collection: result code 0 with the file path under output_file. Then
     * it runs what the receiver posts.
     */
    private void send(ActivitySettings.BugReportFragment fragment, File log) {
        Bundle data = new Bundle();
        data.putString("output_file", log.getPath());
        new ActivitySettings.BugReportReceiver(fragment, new Handler(), Toast.makeText(activity, "", Toast.LENGTH_LONG))
                .send(0, data);
        ShadowLooper.idleMainLooper();
    }
}
