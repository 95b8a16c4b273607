/*
 * Robolectric tests of the drawing stage, run on a fixed 360 by 640 dp screen with real bitmap
 * pixels and AsyncTasks run inline. The first test draws, erases, undoes and redoes a stroke, adds
 * a frame from the timeline, moves back to frame 0 and checks that the stroke survives closing and
 * reopening. The second test feeds results from the project editor and the video importer back to
 * the stage and checks that the new fps, background and video layer arrive.
 */
package com.raltaria.animator.videocreator;

import static com.raltaria.animator.videocreator.StageHarness.click;
import static com.raltaria.animator.videocreator.StageHarness.clickFrame;
import static com.raltaria.animator.videocreator.StageHarness.draw;
import static com.raltaria.animator.videocreator.StageHarness.idle;
import static com.raltaria.animator.videocreator.StageHarness.ink;
import static com.raltaria.animator.videocreator.StageHarness.key;
import static com.raltaria.animator.videocreator.StageHarness.more;
import static com.raltaria.animator.videocreator.StageHarness.screenshot;
import static com.raltaria.animator.videocreator.StageHarness.start;
import static com.raltaria.animator.videocreator.StageHarness.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.vblast.fclib.io.FramesManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StageActivityTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aStrokeIsErasedUndoneAndKeptAcrossFramesAndReopening() throws Exception {
        ActivityController<StageActivity> controller = start();
        StageActivity stage = controller.get();
        // The renderer must be ready before strokes are sent, or they would not reach the canvas.
        assertTrue(stage.canvasView.renderer.ready);
        assertEquals(View.VISIBLE, stage.findViewById(R.id.actionLayers).getVisibility());
        // The count includes the add item at the end, so 2 means one frame; after the add below it
        // reads 3.
        assertEquals(2, stage.timeline.framesList.getAdapter().getItemCount());
        screenshot(stage, "stage.png");
        // The canvas fits within the stage's padding from the start, clear of the tools column.
        assertEquals(0, draw(stage.canvasView).getPixel(2, stage.canvasView.getHeight() / 2));

        // The stroke runs from (100, 300) to (300, 300).
        stroke(stage.canvasView, 100, 300, 300, 300);
        int drawn = ink(stage);
        assertTrue(drawn > 0);
        // The E key switches to the eraser; its stroke reaches 10 px past both ends of the first,
        // so less than a quarter of the ink may remain.
        key(stage, KeyEvent.KEYCODE_E);
        stroke(stage.canvasView, 90, 300, 310, 300);
        assertTrue(ink(stage) < drawn / 4);
        click(stage, R.id.actionUndo);
        // Undo must restore exactly the same ink count, and redo must erase again; the final undo
        // leaves the stroke in place for the checks that follow.
        assertEquals(drawn, ink(stage));
        click(stage, R.id.actionRedo);
        assertTrue(ink(stage) < drawn / 4);
        click(stage, R.id.actionUndo);

        // The add item at the end inserts a frame there and opens it.
        clickFrame(stage, 1);
        assertEquals(3, stage.timeline.framesList.getAdapter().getItemCount());
        // Frame numbers start at 0, so the new second frame is number 1, and it starts empty.
        assertEquals(1, stage.frameController.activeFrameNumber);
        assertEquals(0, ink(stage));
        // The saved frame's thumbnail shows the stroke; reading the empty frame made no image file.
        ImageView thumbnail = (ImageView) stage.timeline.framesList.findViewHolderForAdapterPosition(0).itemView;
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The thumbnail is compared with a blank bitmap of the same size and config, so any drawn
        // pixel makes them differ.
        assertFalse(shown.sameAs(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), shown.getConfig())));
        File layerDir = ProjectFiles.getLayerDir(ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(stage),
                stage.projectInfo.id), stage.layersManager.getLayerId(0));
        assertFalse(FramesManager.getImageFile(layerDir, stage.frameController.frameState.getActiveFrameId()).exists());
        // DPAD_LEFT moves back to frame 0, which must reload the stroke from storage.
        key(stage, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, stage.frameController.activeFrameNumber);
        assertEquals(drawn, ink(stage));

        // Closing saves the frame and the project; the start reopens it.
        controller.pause().stop().destroy();
        // Idling lets the save posted during destroy finish before a new stage reads the project.
        idle();
        stage = start().get();
        assertEquals(drawn, ink(stage));
        assertEquals(3, stage.timeline.framesList.getAdapter().getItemCount());
    }

    @Test
    public void theEditedFpsAndBackgroundAndAnImportedVideoReachTheStage() throws Exception {
        StageActivity stage = start().get();
        File projectDir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(stage), stage.projectInfo.id);
        Bitmap image = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // A 960 by 540 red image is written as background 1, as the project editor would leave it.
        FramesManager.writeImage(ProjectFiles.getBackgroundFile(projectDir, 1), image);

        // The project editor saved a new fps and background.
        more(stage, 0);
        ShadowActivity.IntentForResult edit = shadowOf(stage).getNextStartedActivityForResult();
        // The project editor is started with request code 100; the reply carries the new fps and
        // the background flag.
        assertEquals(100, edit.requestCode);
        shadowOf(stage).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("projectFps", 24).putExtra("projectBgModified", true));
        idle(stage);
        // At 24 fps a frame lasts 1/24 s, about 0.04167.
        assertEquals(1 / 24f, stage.timeline.frameDuration, 1e-6);
        assertEquals(Color.RED, stage.canvasView.getBackgroundImage().getPixel(10, 10));

        // The video importer wrote the frames' images into a folder.
        more(stage, 4);
        shadowOf(stage).receiveResult(shadowOf(stage).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://video")));
        Intent importer = shadowOf(stage).getNextStartedActivityForResult().intent;
        File frames = new File(stage.getCacheDir(), "video");
        image.eraseColor(Color.GREEN);
        // The importer's output folder holds one image per frame id; here a green image for the
        // active frame.
        FramesManager.writeImage(FramesManager.getImageFile(frames, stage.frameController.frameState.getActiveFrameId()), image);
        shadowOf(stage).receiveResult(importer, Activity.RESULT_OK,
                new Intent().putExtra(ActivityImportVideo.RESULT_OUTPUT_DIR, frames.getPath()));
        idle(stage);
        // The imported frames become a layer named "Video" at index 0.
        assertEquals("Video", stage.layersManager.getLayers().get(0).name);
        stage.layersManager.setActiveLayer(stage.layersManager.getLayerId(0));
        // Making the layer active and idling loads its image, so the canvas can be sampled for
        // green.
        idle(stage);
        assertEquals(Color.GREEN, stage.canvasView.getLayerImage(stage.layersManager.getLayerId(0)).getPixel(10, 10));
    }
}
