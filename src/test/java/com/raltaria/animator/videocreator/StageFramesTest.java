/*
 * Drives the whole stage activity, started through the launcher by StageHarness, to check how it
 * handles a bad project, frame editing from the timeline's popup, playback and keys, and the
 * frames viewer across rotation. AsyncTasks run in place on the calling thread, and every helper
 * idles the loopers and loaders after acting, so each assertion sees a settled stage. The
 * clipboard is static, so it is cleared after each test to keep a copied frame from carrying into
 * the next one.
 */
package com.raltaria.animator.videocreator;

import static com.raltaria.animator.videocreator.StageHarness.click;
import static com.raltaria.animator.videocreator.StageHarness.clickFrame;
import static com.raltaria.animator.videocreator.StageHarness.idle;
import static com.raltaria.animator.videocreator.StageHarness.ink;
import static com.raltaria.animator.videocreator.StageHarness.key;
import static com.raltaria.animator.videocreator.StageHarness.more;
import static com.raltaria.animator.videocreator.StageHarness.start;
import static com.raltaria.animator.videocreator.StageHarness.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.clipboard.Clipboard;
import com.raltaria.animator.videocreator.prefs.StagePreferences;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.util.FileUtil;
import com.vblast.fclib.audio.MultiTrack;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StageFramesTest {

    @Before
    public void runTasksInPlace() {
        // Swaps the AsyncTask executor for one that runs each task synchronously when it is
        // executed. One test replaces it for a while.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        Clipboard.setItem(null);
    }

    @Test
    public void anInvalidIdOrMissingFilesCloseTheStage() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, StageActivity.class);
        // Without PARAM_PROJECT_ID the stage finishes during create and shows the invalid-id
        // toast.
        assertTrue(Robolectric.buildActivity(StageActivity.class, intent).create().get().isFinishing());
        assertEquals(context.getString(R.string.toast_error_invalid_project_id), ShadowToast.getTextOfLatestToast());

        long id = ProjectsTable.create(context, "p", 320, 240, 12);
        File dir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(context), id);
        intent.putExtra(StageActivity.PARAM_PROJECT_ID, id);
        // Removing the background file for index 0, and then the whole project directory, each
        // makes the stage open a dialog instead of finishing.
        assertTrue(ProjectFiles.getBackgroundFile(dir, 0).delete());
        closeDialog(intent);
        FileUtil.delete(dir, true);
        closeDialog(intent);
    }

    /** The latest dialog's button closes the stage. */
    private static void closeDialog(Intent intent) {
        // The stage stays open while the dialog is up. Only the dialog's neutral button, after the
        // loopers idle, finishes it.
        StageActivity stage = Robolectric.buildActivity(StageActivity.class, intent).create().get();
        assertFalse(stage.isFinishing());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(stage.isFinishing());
    }

    @Test
    public void framesAreAddedActivatedCopiedPastedAndRemoved() {
        StageActivity stage = start().get();
        stroke(stage.canvasView, 100, 300, 300, 300);
        // The ink of the stroke in frame 0 is kept so that the pasted copy can be compared with
        // it.
        int drawn = ink(stage);

        // The popup of a frame: paste waits for a copied frame
        longPress(stage, 0);
        // Right after drawing, paste is disabled and copy is enabled. After the copy, both are
        // enabled.
        assertEnabled(stage, false, true);
        popupItem(stage, R.id.action_copy);
        longPress(stage, 0);
        assertEnabled(stage, true, true);

        // The add behaviour chosen by a long press: paste the copied frame at the end
        longPress(stage, 1);
        dialog().getListView().performItemClick(null, 2, 2);
        assertEquals(2, StagePreferences.getAddFrameBehavior());
        clickFrame(stage, 1);
        assertEquals(1, stage.frameController.activeFrameNumber);
        assertEquals(drawn, ink(stage));
        clickFrame(stage, 0);
        assertEquals(0, stage.frameController.activeFrameNumber);

        // Tracing the id of frame 0: a new frame to its left moves it to 1, while paste-right and
        // new-right beside it leave it there. Paste-left of 0 then moves it to 2. Four inserts on
        // two frames give six.
        long first = stage.framesAdapter.getItemId(0);
        longPress(stage, 0);
        popupItem(stage, R.id.action_new_frame_left);
        longPress(stage, 1);
        popupItem(stage, R.id.action_paste_right);
        longPress(stage, 1);
        popupItem(stage, R.id.action_new_frame_right);
        longPress(stage, 0);
        popupItem(stage, R.id.action_paste_left);
        longPress(stage, 2);
        // Removal waits for confirmation, so the count and the frame at 2 stay unchanged until the
        // positive button is clicked and the loaders finish.
        popupItem(stage, R.id.action_remove_frame);
        assertEquals(6, stage.framesAdapter.cursor.getCount());
        assertEquals(first, stage.framesAdapter.getItemId(2));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(stage);
        assertEquals(5, stage.framesAdapter.cursor.getCount());

        // Frames that audio waits for cannot be copied or removed
        stage.multiTrack.addTrack("a");
        stage.multiTrack.getTrack(0).clips.add(new MultiTrack.Clip("a", 0, 44100));
        stage.findViewById(R.id.actionAudio).performLongClick();
        stage.findViewById(R.id.actionAudio).performLongClick();
        idle(stage);
        for (int i = 0; i < 3; i++) {
            key(stage, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        // For the frame at position 6, paste stays enabled but copy is disabled. This holds
        // whether the popup opens from a long press or from clicking the frame twice.
        longPress(stage, 6);
        assertEnabled(stage, true, false);
        clickFrame(stage, 6);
        clickFrame(stage, 6);
        assertEnabled(stage, true, false);
    }

    private static void longPress(StageActivity stage, int position) {
        // Long-pressing a timeline row opens the popup in stage.framesMenu for that position.
        stage.timeline.framesList.findViewHolderForAdapterPosition(position).itemView.performLongClick();
    }

    private static void popupItem(StageActivity stage, int id) {
        // Clicks the popup item's view rather than the menu item, then waits for any loaders the
        // action starts.
        stage.framesMenu.menu.findItem(id).view.performClick();
        idle(stage);
    }

    private static void assertEnabled(StageActivity stage, boolean paste, boolean frame) {
        assertEquals(paste, stage.framesMenu.menu.findItem(R.id.action_paste_left).view.isEnabled());
        assertEquals(frame, stage.framesMenu.menu.findItem(R.id.action_copy).view.isEnabled());
        // The popup is dismissed so that the next long press opens it afresh.
        stage.framesMenu.popupWindow.dismiss();
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog shown anywhere, cast to the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void playbackRunsAtTheProjectFpsAndKeysToggleAndStep() {
        // Keys while the project is still loading do nothing.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        StageActivity loading = start().get();
        key(loading, KeyEvent.KEYCODE_O);
        key(loading, KeyEvent.KEYCODE_SPACE);
        assertFalse(loading.playbackController.isPlaying);
        // Restores in-place execution so that the next stage loads its project.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        StageActivity stage = start().get();
        clickFrame(stage, 1);
        clickFrame(stage, 2);
        assertEquals(2, stage.frameController.activeFrameNumber);

        click(stage, R.id.previewToggle);
        assertTrue(stage.playbackController.isPlaying);
        // Playback shows 12 in both slots of the fps format string, the same rate the stage plays
        // at.
        assertEquals(stage.getString(R.string.playback_fps, 12, 12),
                ((TextView) stage.findViewById(R.id.playbackFps)).getText().toString());
        click(stage, R.id.previewToggle);
        assertFalse(stage.playbackController.isPlaying);
        // Stopping leaves frame 2 active, the frame playback started from.
        assertEquals(2, stage.frameController.activeFrameNumber);

        key(stage, KeyEvent.KEYCODE_SPACE);
        assertTrue(stage.playbackController.isPlaying);
        key(stage, KeyEvent.KEYCODE_SPACE);
        assertFalse(stage.playbackController.isPlaying);
        // Two left steps from frame 2 reach 0, and one right step then reaches 1.
        key(stage, KeyEvent.KEYCODE_DPAD_LEFT);
        key(stage, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, stage.frameController.activeFrameNumber);
        key(stage, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, stage.frameController.activeFrameNumber);
    }

    @Test
    public void theFramesViewerReturnsToTheChosenFrameAndRotationKeepsTheStage() {
        ActivityController<StageActivity> controller = start();
        StageActivity stage = controller.get();
        clickFrame(stage, 1);
        assertEquals(1, stage.frameController.activeFrameNumber);

        // Row 1 of the more menu opens the frames viewer. Its seek bar chooses frame 0, and the
        // right button applies that choice.
        more(stage, 1);
        ((SeekBar) stage.findViewById(R.id.frames)).setProgress(0);
        click(stage, R.id.rightOption);
        assertEquals(0, stage.frameController.activeFrameNumber);

        // After the switch to landscape, a stroke through the middle third of the canvas must
        // still leave ink, and the right arrow must still step from frame 0 to 1.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(stage);
        stroke(stage.canvasView, stage.canvasView.getWidth() / 3, stage.canvasView.getHeight() / 2,
                stage.canvasView.getWidth() * 2 / 3, stage.canvasView.getHeight() / 2);
        assertTrue(ink(stage) > 0);
        key(stage, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, stage.frameController.activeFrameNumber);
    }
}
