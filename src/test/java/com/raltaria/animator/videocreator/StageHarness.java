package com.raltaria.animator.videocreator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.animationmaker.animationcreator.cartoon.creator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the stage the way the app does and drives it by touch, keys and clicks. */
final class StageHarness {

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

    /** As idle(), then on until the stage's loaders (threads of their own) have delivered, ten seconds at most. */
    static void idle(StageActivity stage) {
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
        } while (stage.getSupportLoaderManager().hasRunningLoaders() && System.currentTimeMillis() < end);
    }

    /** The start: the launcher opens the newest project, or a new one, in the stage. */
    static ActivityController<StageActivity> start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<StageActivity> controller = Robolectric.buildActivity(StageActivity.class, intent).setup();
        idle(controller.get());
        return controller;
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
        idle(stage);
    }

    static void click(StageActivity stage, int id) {
        stage.findViewById(id).performClick();
        idle(stage);
    }

    static void clickFrame(StageActivity stage, int position) {
        stage.timeline.framesList.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(stage);
    }

    /** The painted pixels of the active layer in the loaded frame. */
    static int ink(StageActivity stage) {
        return ink(stage.canvasView.getLayerImage(stage.layersManager.getLayerId(stage.layersManager.getActiveLayerNumber())));
    }

    static int ink(Bitmap image) {
        int count = 0;
        for (int x = 0; x < image.getWidth(); x += 2) {
            for (int y = 0; y < image.getHeight(); y += 2) {
                count += image.getPixel(x, y) >>> 24 > 128 ? 1 : 0;
            }
        }
        return count;
    }

    /** A tap on the view through the window, so that a view lying above it takes it. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(view.getRootView(), action, at[0] + view.getWidth() * 3 / 4f, at[1] + view.getHeight() / 2f);
        }
        idle();
    }

    /** What the view shows. */
    static Bitmap draw(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    static void screenshot(StageActivity stage, String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            draw(stage.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the more menu and clicks its row. */
    static void more(StageActivity stage, int row) {
        click(stage, R.id.actionMore);
        ListView list = (ListView) shadowOf(stage.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, row, row);
        idle(stage);
    }
}
