/*
 * Exercises a frame controller that saves and loads per-layer images for a project's frames, the
 * playback controller that steps through those frames, and two frame-counter widgets. Setup
 * creates a project with two layers and points the frames manager at the project's directory. It
 * records listener calls as strings, so the tests can check both pixels and the order of saves and
 * loads. Loads run on the controller's work handler and report back on the main looper, and the
 * load helper drains the two loopers in that order.
 */
package com.raltaria.animator.videocreator.canvas.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Looper;

import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.widget.FastScrollPositionView;
import com.raltaria.animator.videocreator.widget.PreviewTimeView;
import com.vblast.fclib.audio.MultiTrack;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final LayersManager layers = new LayersManager();
    private final FramesManager frames = new FramesManager();
    private CanvasView canvas;
    private FrameController controller;

    @Before
    public void setUp() {
        // The returned project id locates the directory the frames manager reads and writes.
        long projectId = ProjectsTable.create(context, "Test", 8, 8, 12);
        layers.loadState(null);
        // Adds a second layer, so each frame here carries two layer images, at index 0 and index
        // 1.
        layers.addLayer(1, "Top", false);
        frames.setProjectPath(ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(context), projectId).getPath());
        canvas = new CanvasView(context, null);
        assertEquals(0, canvas.setup(8, 8));
        controller = new FrameController(canvas, layers, frames);
        controller.listener = new FrameController.Listener() {
            @Override
            public void onFrameLayerSaved(int frameNumber, long frameId) {
                events.add("saved " + frameNumber + " " + frameId);
            }

            @Override
            public void onFramesFps(int fps) {
            }

            @Override
            public void onPreviewStopped() {
            }

            @Override
            public void onFrameLoaded(long frameId, int frameNumber) {
                events.add("loaded " + frameId + " " + frameNumber);
            }

            @Override
            public void onInsertFrameComplete(int frameNumber) {
            }
        };
    }

    /**
     * The work looper is idled first so the background part of the load finishes, then the main
     * looper so the results and listener calls it posted are delivered.
     */
    private void load(long frameId, int position) {
        controller.loadFrame(frameId, position);
        shadowOf(controller.workHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int pixel(int layer) {
        // Reads the centre pixel of the canvas image for the layer at the given index.
        return canvas.getLayerImage(layers.getLayerId(layer)).getPixel(4, 4);
    }

    @Test
    public void savedLayersComeBackWhenTheFrameIsLoadedAgain() {
        load(5, 0);
        canvas.getLayerImage(layers.getLayerId(0)).eraseColor(Color.RED);
        // onLayerChanged marks each painted layer as changed, and that is what makes leaving the
        // frame save it.
        canvas.onLayerChanged(layers.getLayerId(0), null);
        canvas.getLayerImage(layers.getLayerId(1)).eraseColor(Color.BLUE);
        canvas.onLayerChanged(layers.getLayerId(1), null);
        // Loading frame 6 at position 1 first saves frame 5, logged as "saved 0 5", and gives an
        // empty layer 0, so the pixel reads 0.
        load(6, 1);
        assertEquals(0, pixel(0));
        // Nothing has changed since frame 6 was loaded, so saveFrame returns false and logs no
        // save.
        assertFalse(controller.saveFrame());
        load(5, 0);
        assertEquals(Color.RED, pixel(0));
        assertEquals(Color.BLUE, pixel(1));
        // The log holds only one save, so loading frame 5 again restores red and blue from disk
        // without saving frame 6.
        assertEquals("[loaded 5 0, saved 0 5, loaded 6 1, loaded 5 0]", events.toString());
    }

    @Test
    public void playbackStepsAtTheFpsLoopsAndStopsWhereItStarted() {
        // Three rows, whose ids 1, 2 and 3 are the frame ids at positions 0, 1 and 2.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (long id = 1; id <= 3; id++) {
            cursor.addRow(new Object[]{id});
        }
        PlaybackController playback = new PlaybackController(controller, frames, new MultiTrack(),
                new PlaybackController.Listener() {
                    @Override
                    public void onPlaybackStarted() {
                        events.add("started");
                    }

                    @Override
                    public void onPlaybackFps(int fps) {
                        events.add("fps " + fps);
                    }

                    @Override
                    public void onPlaybackStopped() {
                        events.add("stopped");
                    }
                });
        List<Integer> shown = new ArrayList<>();
        // Starts at frame 1 at 4 fps, so each frame lasts 250 ms, which is the step the loop
        // advances the main clock by.
        playback.start(1, 4, cursor, false);
        for (int i = 0; i < 5; i++) {
            shown.add(controller.activeFrameNumber);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(playback.isPlaying);
        // Sampling before each step gives 1 and 2, then wraps past the last row to 0, 1 and 2.
        assertEquals("[1, 2, 0, 1, 2]", shown.toString());
        playback.stop();
        assertFalse(playback.isPlaying);
        // Stopping returns to the starting frame number 1, whose id in the cursor is 2.
        assertEquals(1, controller.activeFrameNumber);
        assertEquals(2, controller.frameState.getActiveFrameId());
        assertTrue(events.containsAll(Arrays.asList("started", "fps 4", "stopped")));
    }

    @Test
    public void countersShowTheTimeAndTheZeroPaddedFrameNumber() {
        PreviewTimeView preview = new PreviewTimeView(context, null);
        preview.fps = 24;
        preview.digitCount = ("" + 120).length();
        preview.setCurrentFrame(7);
        // Frame 7 at 24 fps is 7 / 24 ≈ 0.29 s, shown as minutes, seconds and hundredths.
        assertEquals("0:00.29", preview.timeText.getText().toString());
        assertEquals("007", preview.framesText.getText().toString());
        // formatTime takes a frame count: 1500 / 24 = 62.5 s, which is 1 minute and 2.50 seconds.
        assertEquals("1:02.50", preview.formatTime(1500).toString());
        FastScrollPositionView fast = new FastScrollPositionView(context, null);
        fast.digitCount = 3;
        fast.setCurrentFrame(42);
        assertEquals("042", fast.positionText.getText().toString());
        // padNumber only pads: 1200, which is longer than the 3 digits asked for, comes back
        // unchanged.
        assertEquals("1200", FastScrollPositionView.padNumber(1200, 3));
    }
}
