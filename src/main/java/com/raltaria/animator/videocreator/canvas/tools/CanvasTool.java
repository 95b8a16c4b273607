package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Canvas;

import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.clipboard.ClipboardItem;

/**
 * A tool of the canvas. The view hands it one finger's touches in canvas coordinates; the
 * renderer draws its overlay over the layers while it is active.
 */
public abstract class CanvasTool {

    public final int toolId;

    final CanvasView view;

    CanvasTool(CanvasView view, int toolId) {
        this.view = view;
        this.toolId = toolId;
    }

    /**
     * action: MotionEvent's DOWN, MOVE, UP or CANCEL (drop what the touch began); pressure: 0 to
     * 1, 1 without a stylus.
     */
    public void onTouch(int action, float x, float y, float pressure) {
    }

    /** After the UP of a touch that was a tap. */
    public void onTap(float x, float y) {
    }

    /** Draws what the tool holds but has not committed, on the renderer thread. */
    public void drawOverlay(Canvas canvas) {
    }

    /** Draws what the tool holds into the layer. */
    public void commit() {
    }

    /** What the tool holds for the clipboard, or null. */
    public ClipboardItem copy() {
        return null;
    }
}
