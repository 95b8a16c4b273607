/*
 * Robolectric tests of the project screens: the fps picker and background import in the project
 * editor, frame extraction in the video importer, and sharing a movie through the FileProvider.
 * Each test creates a project row, builds the activity from the same intent the app would send,
 * drives its dialogs and checks the result intent and the files written. filled() is
 * package-visible so that MoviePlayerTest can reuse it, and chooseScaleType() picks an option in
 * the latest dialog and confirms it.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.vblast.fclib.io.FramesManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Bitmap filled(int width, int height, int color) {
        // ARGB_8888 keeps exact colours, so pixel checks can compare against Color constants.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void chooseScaleType(int optionId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(optionId).performClick();
        // Confirming posts work to the main looper; idling runs it before the caller checks the
        // outcome.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private EditProjectActivity editProject(long projectId) {
        Intent intent = new Intent("com.raltaria.animator.videocreator.ACTION_EDIT_PROJECT").putExtra("projectId", projectId);
        // Resolving the action first checks that the manifest routes it to EditProjectActivity.
        assertEquals(EditProjectActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(EditProjectActivity.class, intent).setup().get();
    }

    @Test
    public void fpsPickedInThePickerIsSavedAndReturned() {
        EditProjectActivity activity = editProject(ProjectsTable.create(context, "Fps", 8, 8, 12));
        activity.fpsLabel.performClick();
        // Runs the pending commit at once, so the picker fragment can be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        View picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fpsPicker")).getView();
        ((NumberPicker) picker.findViewById(R.id.fpsPicker)).setValue(24);
        // The picker's own confirm button closes it and updates the label; the activity's right
        // option below saves and returns.
        picker.findViewById(R.id.rightOption).performClick();
        assertEquals("24 fps", activity.fpsLabel.getText().toString());

        activity.findViewById(R.id.rightOption).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(24, shadowOf(activity).getResultIntent().getIntExtra("projectFps", 0));
        // The background was not touched, so the result carries no background flag.
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("projectBgModified"));
    }

    @Test
    public void pickedBackgroundIsFittedIntoTheCanvasAndReturned() {
        // The canvas is 8 wide and 4 high, and the image is a 4 by 4 red square.
        long projectId = ProjectsTable.create(context, "Background", 8, 4, 12);
        File image = new File(context.getCacheDir(), "red.png");
        FramesManager.writeImage(image, filled(4, 4, Color.RED));
        EditProjectActivity activity = editProject(projectId);
        activity.findViewById(R.id.background).performClick();
        // The background button asks for content through GET_CONTENT; the test answers with the
        // file URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        chooseScaleType(R.id.fit);
        activity.findViewById(R.id.rightOption).performClick();

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("projectBgModified", false));
        File projectDir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(context), projectId);
        Bitmap background = FramesManager.decode(ProjectFiles.getBackgroundFile(projectDir, 1));
        // Fit scales the 4 by 4 square to the canvas height, centred at x 2 to 5, so x 0 stays
        // white and x 4 is red.
        assertEquals(Color.WHITE, background.getPixel(0, 2));
        assertEquals(Color.RED, background.getPixel(4, 2));
    }

    @Test
    public void videoFramesAreWrittenForTheProjectFramesInOrderOrTheImportFails() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        long projectId = ProjectsTable.create(context, "Video", 4, 4, 10);
        Uri video = Uri.parse("file:///sdcard/video.mp4");
        DataSource source = DataSource.toDataSource(context, video);
        // 250 ms at 10 fps: frames at 0 and 100 ms, the second one added to the project
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "250");
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            // Frame times are in microseconds, so i * 100000 places frames at 0 and 100 ms.
            ShadowMediaMetadataRetriever.addFrame(source, i * 100000, filled(2, 2, colors[i]));
        }
        Activity cancelled = Robolectric.buildActivity(ActivityImportVideo.class,
                ActivityImportVideo.createIntent(context, projectId, video)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.isFinishing());
        assertEquals(0, FramesTable.getFrameId(context, projectId, 1));
        // Unreadable frames: 2 to 4 are added, then the import fails
        Uri unreadable = Uri.parse("file:///sdcard/unreadable.mp4");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, unreadable),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        // The first URI has frames, the second has only a duration, and the third has no metadata
        // at all.
        for (Uri uri : new Uri[]{video, unreadable, Uri.parse("file:///sdcard/none.mp4")}) {
            Activity activity = Robolectric.buildActivity(ActivityImportVideo.class,
                    ActivityImportVideo.createIntent(context, projectId, uri)).setup().get();
            chooseScaleType(R.id.crop);
            assertTrue(activity.isFinishing());
            Intent result = shadowOf(activity).getResultIntent();
            // The reference comparison holds because the loop iterates over the same Uri objects.
            if (uri == video) {
                File dir = new File(result.getStringExtra(ActivityImportVideo.RESULT_OUTPUT_DIR));
                for (int i = 0; i < colors.length; i++) {
                    long frameId = FramesTable.getFrameId(context, projectId, i);
                    // Crop scales each 2 by 2 frame over the 4 by 4 canvas, so pixel (3, 3)
                    // carries the frame's colour.
                    assertEquals(colors[i], FramesManager.decode(FramesManager.getImageFile(dir, frameId)).getPixel(3, 3));
                }
            } else {
                assertNull(result);
                assertEquals("The video could not be imported", ShadowToast.getTextOfLatestToast());
                // No frame at position 2 shows that a failed import keeps none of the frames it
                // added.
                assertEquals(0, FramesTable.getFrameId(context, projectId, 2));
            }
        }
    }

    @Test
    public void shareSendsAFileThroughTheFileProvider() {
        File movie = new File(new File(context.getExternalFilesDir(null), "movies"), "1.gif");
        Intent intent = ShareMediaActivity.createIntent(context, "Movie", Uri.fromFile(movie), "image/gif", null);
        Activity activity = Robolectric.buildActivity(ShareMediaActivity.class, intent).setup().get();
        activity.findViewById(R.id.share).performClick();
        // The share button starts a chooser whose EXTRA_INTENT carries the send intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        // The file under the external "movies" folder is sent as a FileProvider content URI, not
        // as a file URI.
        assertEquals(Uri.parse("content://com.animationmaker.animationcreator.cartoon.creator.fileprovider/movies/1.gif"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
