/*
 * Robolectric tests drive the audio tool through recording, renaming, trimming, discarding and
 * saving, and through editing a picked file, then check the result intent, toasts and the bytes on
 * disk. setUp makes every media player report a 1000 ms clip and grants the microphone permission
 * before any activity starts. record() replaces the microphone with RAMP and presses the record
 * button twice, with a latch between the presses. trim() taps the trim view at fractions of its
 * width. save() presses save and then polls until the activity finishes, idling the main looper so
 * that work posted back from other threads runs.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.widget.AudioTrimView;
import com.vblast.fclib.audio.AudioTranscoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioToolsActivityTest {

    /** What the microphone hears: 4000 16-bit frames, each unlike its neighbours. */
    private static final byte[] RAMP = new byte[8000];

    static {
        for (int i = 0; i < RAMP.length; i++) {
            // The cast keeps only the low 8 bits, so byte values repeat every 256 bytes; for
            // example RAMP[257] is 1.
            RAMP[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity stage = Robolectric.buildActivity(Activity.class).get();

    @Before
    public void setUp() {
        // The info gives a 1000 ms duration and a zero preparation delay, so any player the
        // activity prepares is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Granting the permission up front lets the record button start recording instead of
        // stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static AudioToolsActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted to the main looper.
        AudioToolsActivity activity = Robolectric.buildActivity(AudioToolsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // With Robolectric's paused looper, posted tasks run only when the looper is idled; this
        // runs every task due at the current clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records RAMP; the editor opens. */
    private AudioToolsActivity record() throws Exception {
        CountDownLatch heard = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // The fake microphone hands out RAMP in order, at most the requested size per
                // call; once position reaches the end, later reads copy nothing and return 0.
                int read = Math.min(size, RAMP.length - position);
                System.arraycopy(RAMP, position, data, offset, read);
                // The latch opens once all 8000 bytes have been handed to the recorder, so
                // stopping after that cannot cut the ramp short.
                if ((position += read) == RAMP.length) {
                    heard.countDown();
                }
                return read;
            }
        });
        AudioToolsActivity activity = start(AudioToolsActivity.createImportIntent(stage));
        activity.findViewById(R.id.recordButton).performClick();
        // Waits up to 5 seconds for the recording thread to read all of RAMP; the test fails if it
        // does not.
        assertTrue(heard.await(5, TimeUnit.SECONDS));
        // The second click stops the recording; the following idle lets the editor replace the
        // recorder.
        activity.findViewById(R.id.recordButton).performClick();
        idle();
        return activity;
    }

    private static TextView title(Activity activity) {
        // The title is taken to be the toolbar's second child, so this depends on the toolbar
        // layout's child order.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(1);
    }

    private static AudioTrimView trim(Activity activity, float... fractions) {
        AudioTrimView view = (AudioTrimView) activity.findViewById(R.id.trimView);
        for (float fraction : fractions) {
            // Each fraction becomes one ACTION_DOWN at that share of the width; on a 400 px wide
            // view, 0.25 lands at x = 100.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fraction * view.getWidth(), 1, 0));
        }
        return view;
    }

    private static void save(AudioToolsActivity activity) throws Exception {
        activity.findViewById(R.id.rightOption).performClick();
        // Polls at most 500 times with a 10 ms sleep, about 5 seconds, stopping as soon as the
        // activity is finishing.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void recordsRenamesTrimsAndSavesTheKeptPart() throws Exception {
        AudioToolsActivity activity = record();
        // A new recording is named "Recording " followed by digits until it is renamed.
        assertTrue(title(activity).getText().toString().matches("Recording \\d+"));
        title(activity).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input)).setText("Take");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Take", title(activity).getText().toString());

        AudioTrimView trimView = trim(activity, 0.25f, 0.75f);
        int left = (int) trimView.getLeftHandlePosition();
        int right = (int) trimView.getRightHandlePosition();
        // Handle positions count 16-bit frames, so RAMP's 8000 bytes give 4000 frames; the taps
        // must move both handles inward.
        assertTrue(left > 0 && right < RAMP.length / 2);
        save(activity);
        View progress = activity.findViewById(R.id.videoProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Saving leaves the progress overlay visible, with its bar (the second child) at 100.
        assertEquals(100, ((ProgressBar) ((ViewGroup) progress).getChildAt(1)).getProgress());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Take", result.getStringExtra("audio_sample_title"));
        byte[] saved = Files.readAllBytes(new File(result.getStringExtra("audio_sample_file")).toPath());
        // Frame n starts at byte 2n, so with left 1000 and right 3000 the expected slice is bytes
        // 2000 to 6000 of RAMP. It is compared with the last 4000 bytes of the saved file, so any
        // header before the samples is ignored.
        assertArrayEquals(Arrays.copyOfRange(RAMP, left * 2, right * 2),
                Arrays.copyOfRange(saved, saved.length - (right - left) * 2, saved.length));
    }

    @Test
    public void discardDeletesTheRecordingAndReopensTheRecorder() throws Exception {
        AudioToolsActivity activity = record();
        // The left option asks for confirmation before discarding; the positive button confirms.
        activity.findViewById(R.id.leftOption).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof AudioImportFragment);
        // No cache file with the recording prefix may remain after the discard.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("recording_")).length);
    }

    @Test
    public void editingAPickedFileReturnsItsTrimmedCopy() throws Exception {
        // The sample WAV is read from a path relative to the test's working directory.
        File beep = new File("stubs/store/samples/beep.wav");
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        // The shadow resolver serves the fixture's bytes whenever that content URI is opened.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(beep));
        AudioToolsActivity activity = start(AudioToolsActivity.createEditIntent(stage, picked));
        // A single tap at a quarter of the width moves the left handle off zero; the kept span is
        // measured before saving.
        AudioTrimView trimView = trim(activity, 0.25f);
        long kept = trimView.getRightHandlePosition() - trimView.getLeftHandlePosition();
        assertTrue(trimView.getLeftHandlePosition() > 0);
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // An edited pick returns no title extra; only recordings carry one.
        assertNull(result.getStringExtra("audio_sample_title"));
        // The returned file holds exactly as many frames as lay between the handles.
        assertEquals(kept, AudioTranscoder.getFrameCount(result.getStringExtra("audio_sample_file")));

        // A document that is gone: the last pick's copy must not stand in
        activity = start(AudioToolsActivity.createEditIntent(stage,
                Uri.parse("content://com.animationmaker.animationcreator.cartoon.creator.fileprovider/movies/gone.wav")));
        save(activity);
        assertEquals("The audio file could not be opened.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void notAudioOrNoRequestTypeEndsWithAToast() throws Exception {
        // A file that is not audio fails at save time with the transcoder's error code in the
        // toast.
        AudioToolsActivity activity = start(AudioToolsActivity.createEditIntent(stage,
                Uri.fromFile(new File("pom.xml").getAbsoluteFile())));
        save(activity);
        assertEquals("This audio format is not supported (error -21).", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // An intent built without either factory carries no request type, so the activity finishes
        // with a toast during start.
        activity = start(new Intent(app, AudioToolsActivity.class));
        assertEquals("Invalid request type!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
