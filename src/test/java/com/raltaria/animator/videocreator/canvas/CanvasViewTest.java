/*
 * Drives a canvas view through real touch events under Robolectric's native graphics, then reads
 * pixels back from the first layer's bitmap. Each test builds a 100 by 100 canvas over a fresh
 * layers manager and picks a tool by index from the tool manager. It turns canvas coordinates into
 * view coordinates through the renderer's viewport, then checks the layer bitmap, the undo history
 * and the errors the canvas reports to its listener. The tests cover strokes, selection moves,
 * text and image commits, and the eyedropper.
 */
package com.raltaria.animator.videocreator.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.tools.EyedropperTool;
import com.raltaria.animator.videocreator.canvas.tools.ImageTool;
import com.raltaria.animator.videocreator.canvas.tools.RulerTool;
import com.raltaria.animator.videocreator.canvas.tools.SelectionTool;
import com.raltaria.animator.videocreator.canvas.tools.TextTool;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {

    /**
     * Error codes passed to onCanvasError, kept in the order they are reported.
     */
    private final List<Integer> errors = new ArrayList<>();
    private CanvasView view;
    private Layer layer;
    private Bitmap image;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CanvasView(activity, null);
        activity.setContentView(view);
        // Runs the tasks queued by attaching the view before setup sizes the canvas.
        shadowOf(Looper.getMainLooper()).idle();
        // setup returns 0 for this 100 by 100 canvas, and every pixel read below stays inside that
        // size.
        assertEquals(0, view.setup(100, 100));
        LayersManager layers = new LayersManager();
        // Loading a null state gives the default layer list; its first layer is the one all tests
        // draw on.
        layers.loadState(null);
        view.setLayersManager(layers);
        view.setFrameImages(Collections.<Integer, Bitmap>emptyMap());
        layer = layers.getLayers().get(0);
        // The layer's bitmap is held and read directly, so the asserts see its pixels after each
        // commit or undo.
        image = view.getLayerImage(layer.id);
        view.addListener(new CanvasView.Listener() {
            @Override
            public void onCanvasReady() {
            }

            @Override
            public void onInputLockChanged(boolean locked) {
            }

            @Override
            public void onHistoryChanged(boolean historyChanged, boolean canUndo, boolean canRedo) {
            }

            @Override
            public void onViewportChanged(int zoom, int x, int y) {
            }

            @Override
            public void onCanvasError(int error) {
                errors.add(error);
            }
        });
    }

    @After
    public void tearDown() {
        // The renderer has its own looper, which is quit here so it does not keep running after
        // the test.
        view.renderer.getLooper().quit();
    }

    /** Touches at canvas coordinates, through the viewport. */
    private void touch(int action, float x, float y) {
        // The viewport matrix maps the point in place from canvas to view coordinates, so a touch
        // at canvas (50, 50) lands on canvas pixel (50, 50) at any zoom or offset.
        float[] point = {x, y};
        view.renderer.viewport.mapPoints(point);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
    }

    private void stroke(float y) {
        // A stroke crosses the canvas from x 10 to x 90 at height y and passes x 50, the column
        // the asserts read.
        touch(MotionEvent.ACTION_DOWN, 10, y);
        touch(MotionEvent.ACTION_MOVE, 50, y);
        touch(MotionEvent.ACTION_UP, 90, y);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void strokesDrawUndoRedoEraseAndRefuseLockedOrHiddenLayers() {
        stroke(50);
        assertEquals(Color.BLACK, image.getPixel(50, 50));
        // Only the layer that was drawn on is reported as changed.
        assertEquals(Collections.singleton(layer.id), view.getChangedLayers());
        view.history.undo();
        // Undo leaves the pixel fully transparent (0), and redo brings back the black.
        assertEquals(0, image.getPixel(50, 50));
        view.history.redo();
        assertEquals(Color.BLACK, image.getPixel(50, 50));

        ((RulerTool) view.toolManager.selectTool(9)).setEraserEnabled(true);
        // With the eraser on, tool 9 (a RulerTool) removes the ink along the same stroke.
        stroke(50);
        assertEquals(0, image.getPixel(50, 50));

        ((RulerTool) view.toolManager.getTool(9)).setEraserEnabled(false);
        // The stroke on the locked layer and the stroke on the hidden layer both leave row 20
        // empty, and each reports one error: -75 first, then -76.
        layer.locked = true;
        stroke(20);
        layer.locked = false;
        layer.visible = false;
        stroke(20);
        assertEquals(0, image.getPixel(50, 20));
        assertEquals(Arrays.asList(-75, -76), errors);
    }

    @Test
    public void selectionMovedByFiveMovesItsPixels() {
        // A single red pixel inside the selection dragged from (5, 5) to (20, 20) is the content
        // that should move.
        image.setPixel(10, 10, Color.RED);
        SelectionTool tool = (SelectionTool) view.toolManager.selectTool(7);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_MOVE, 15, 15);
        touch(MotionEvent.ACTION_UP, 20, 20);
        // Moving by 5 in x and committing puts the pixel at (15, 10) and clears (10, 10); one undo
        // puts it back.
        tool.moveBy(5, 0);
        view.toolManager.commitActiveTool();
        assertEquals(Color.RED, image.getPixel(15, 10));
        assertEquals(0, image.getPixel(10, 10));
        view.history.undo();
        assertEquals(Color.RED, image.getPixel(10, 10));
    }

    @Test
    public void textAndImageCommitIntoTheLayer() {
        // Holds the x and y at which the tool asks the listener to insert text.
        final int[] requested = new int[2];
        final TextTool text = (TextTool) view.toolManager.selectTool(10);
        text.listeners.add(new TextListener() {
            @Override
            public void onInsertTextRequested(int x, int y) {
                requested[0] = x;
                requested[1] = y;
            }
        });
        tap(30, 40);
        // The tap at canvas (30, 40) reaches the listener as the same canvas coordinates, so the
        // viewport mapping is undone on the way in.
        assertEquals(30, requested[0]);
        assertEquals(40, requested[1]);
        // As the stage inserts the text: centred on the tapped point.
        text.resetTransform();
        text.transform.setMatrix(new Matrix());
        text.transform.translate(30, 40);
        text.hasText = true;
        text.setSize(20);
        text.setText("WW");
        view.toolManager.commitActiveTool();
        // countInk counts pixels with any alpha. More than 20 in the box around (30, 40) and none
        // at x 60 or beyond show the text was drawn near the tap and nowhere else.
        assertTrue(countInk(new Rect(0, 20, 60, 60)) > 20);
        assertEquals(0, countInk(new Rect(60, 0, 100, 100)));

        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ImageTool tool = (ImageTool) view.toolManager.selectTool(8);
        // The 10 by 10 red image is placed into the rectangle from (70, 70) to (90, 90).
        tool.insertImage(new ImageTool.ImageData(red, null, null, new Rect(70, 70, 90, 90)), null, true);
        // The tap at (10, 90) lies outside that rectangle. After it, the image is in the layer:
        // (85, 85) inside the rectangle is red, and (65, 65) outside it is still empty.
        tap(10, 90);
        assertEquals(Color.RED, image.getPixel(85, 85));
        assertEquals(0, image.getPixel(65, 65));
    }

    @Test
    public void eyedropperReportsTheColourUnderTheTapAndReturnsToTheTool() {
        image.eraseColor(Color.BLUE);
        // Invalidating the renderer and idling its own looper redraws the front buffer from the
        // blue layer before a colour is picked.
        view.renderer.invalidate(null, true);
        shadowOf(view.renderer.getLooper()).idle();
        final int[] picked = new int[1];
        EyedropperTool tool = (EyedropperTool) view.toolManager.selectTool(6);
        tool.colorListener = new EyedropperTool.Listener() {
            @Override
            public void onColorPicked(int color) {
                picked[0] = color;
            }
        };
        tap(20, 20);
        assertEquals(Color.BLUE, picked[0]);
        // After the pick, the active tool is the same object that getTool(9) returns.
        assertSame(view.toolManager.getTool(9), view.toolManager.activeTool);
        // The front buffer still shows blue at the tapped point after the pick.
        assertEquals(Color.BLUE, view.renderer.frontBuffer.getPixel(20, 20));
    }

    private int countInk(Rect area) {
        int count = 0;
        // The right and bottom edges are exclusive, so Rect(60, 0, 100, 100) covers columns 60 to
        // 99.
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                count += Color.alpha(image.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Gives empty bodies to the listener methods the text test does not use, so the anonymous
     * subclass only has to supply onInsertTextRequested.
     */
    private abstract static class TextListener implements TextTool.Listener {

        @Override
        public void onEditTextRequested(String currentText) {
        }

        @Override
        public void onTextToolShown() {
        }

        @Override
        public void onTextToolHidden() {
        }

        @Override
        public void onTextMoved(int x, int y) {
        }

        @Override
        public void onTextResized(int width, int height) {
        }

        @Override
        public void onTextRotated(float angle) {
        }
    }
}
