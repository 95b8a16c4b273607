package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StageActivityTest {

    private ActivityController<StageActivity> controller;

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the main looper and lets the stage's worker threads finish. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The start: the launcher opens the newest project, or a new one, in the stage. */
    StageActivity start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(StageActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void stroke(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        idle();
    }

    static void key(StageActivity stage, int keyCode) {
        stage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        stage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void click(StageActivity stage, int id) {
        stage.findViewById(id).performClick();
        idle();
    }

    static void clickFrame(StageActivity stage, int position) {
        stage.timeline.framesList.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The painted pixels of the active layer in the loaded frame. */
    static int ink(StageActivity stage) {
        Bitmap image = stage.canvasView.getLayerImage(stage.layersManager.getLayerId(stage.layersManager.getActiveLayerNumber()));
        int count = 0;
        for (int x = 0; x < image.getWidth(); x += 2) {
            for (int y = 0; y < image.getHeight(); y += 2) {
                count += image.getPixel(x, y) >>> 24 > 128 ? 1 : 0;
            }
        }
        return count;
    }

    static void screenshot(StageActivity stage, String name) throws Exception {
        View root = stage.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String probe(Object o) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object t : new Object[]{o, ((StageActivity) o).canvasView, ((StageActivity) o).frameController}) {
            for (java.lang.reflect.Field f : t.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object v = f.get(t);
                if (v == null || v instanceof Number || v instanceof Boolean || v instanceof Enum) b.append(f.getName()).append('=').append(v).append(' ');
            }
            b.append("\n");
        }
        return b.toString();
    }

    @Test
    public void aStrokeIsErasedUndoneAndKeptAcrossFramesAndReopening() throws Exception {
        StageActivity stage = start();
        assertTrue(stage.canvasView.renderer.ready);
        assertEquals(View.VISIBLE, stage.findViewById(R.id.actionLayers).getVisibility());
        assertEquals(2, stage.timeline.framesList.getAdapter().getItemCount());
        screenshot(stage, "stage.png");

        stroke(stage.canvasView, 100, 300, 300, 300);
        int drawn = ink(stage);
        assertTrue(probe(stage), drawn > 0);
        key(stage, KeyEvent.KEYCODE_E);
        stroke(stage.canvasView, 90, 300, 310, 300);
        assertTrue(drawn + " " + ink(stage) + " " + stage.canvasView.getToolManager().activeTool + ((com.raltaria.animator.videocreator.canvas.tools.RulerTool) stage.canvasView.getToolManager().activeTool).isEraserEnabled(), ink(stage) < drawn / 4);
        click(stage, R.id.actionUndo);
        assertEquals(drawn, ink(stage));
        click(stage, R.id.actionRedo);
        assertTrue(ink(stage) < drawn / 4);
        click(stage, R.id.actionUndo);

        // The add item at the end inserts a frame there and opens it.
        clickFrame(stage, 1);
        assertEquals(3, stage.timeline.framesList.getAdapter().getItemCount());
        assertEquals(probe(stage), 1, stage.frameController.activeFrameNumber);
        assertEquals(0, ink(stage));
        key(stage, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, stage.frameController.activeFrameNumber);
        assertEquals(drawn, ink(stage));

        // Closing saves the frame and the project; the start reopens it.
        controller.pause().stop().destroy();
        idle();
        stage = start();
        assertEquals(probe(stage), drawn, ink(stage));
        assertEquals(3, stage.timeline.framesList.getAdapter().getItemCount());
    }
}
