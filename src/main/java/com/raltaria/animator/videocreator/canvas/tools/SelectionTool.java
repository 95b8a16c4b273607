/*
 * Keeps a rectangular selection in canvas coordinates, clipped to the background's size. lift
 * begins an edit, copies the selected pixels into lifted and clears them from the layer; moving
 * then only shifts the selection, while drawOverlay draws lifted at its corner. commit draws
 * lifted where the selection now is and ends the edit over both the old and the new area, so a
 * move is one history step. A DOWN outside the selection commits and starts a new one from that
 * point.
 */
package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.clipboard.ClipboardItem;
import com.raltaria.animator.videocreator.clipboard.ImageClipboardItem;

/**
 * Selects a rectangle of the active layer by a drag. A drag inside the selection, or moveBy, lifts
 * its pixels off the layer and moves them; committing puts them down where they are.
 */
public class SelectionTool extends CanvasTool {

    private final Rect selection = new Rect();
    /** Where the lifted pixels came from. */
    private final Rect liftedFrom = new Rect();
    private final Paint outlinePaint = new Paint();
    private Bitmap image;
    private Bitmap lifted;
    private boolean moving;
    private float downX;
    private float downY;

    public SelectionTool(CanvasView view) {
        super(view, 7);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLUE);
    }

    @Override
    public void onTouch(int action, float x, float y, float pressure) {
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            // An empty selection contains no point, so the first DOWN always starts a new
            // selection.
            moving = selection.contains((int) x, (int) y);
            if (!moving) {
                commit();
            }
        } else if (moving) {
            int dx = Math.round(x - downX);
            int dy = Math.round(y - downY);
            moveBy(dx, dy);
            // downX advances only by the rounded step, so fractions carry over: from 10, x 12.4
            // moves by 2 to 12, and x 13.6 then moves by 2 more.
            downX += dx;
            downY += dy;
        } else {
            selection.set(Math.round(Math.min(x, downX)), Math.round(Math.min(y, downY)),
                    Math.round(Math.max(x, downX)), Math.round(Math.max(y, downY)));
            Bitmap background = view.getBackgroundImage();
            // A drag lying wholly off the canvas leaves no selection.
            if (!selection.intersect(0, 0, background.getWidth(), background.getHeight())) {
                selection.setEmpty();
            }
            view.renderer.invalidate(null, false);
        }
    }

    /** Moves the selected pixels by dx, dy, lifting them off the layer first. */
    public void moveBy(int dx, int dy) {
        // Returns when nothing is selected, or when the pixels are not lifted yet and lifting
        // fails.
        if (selection.isEmpty() || lifted == null && !lift()) {
            return;
        }
        selection.offset(dx, dy);
        view.renderer.invalidate(null, false);
    }

    /** Clears the selected pixels. */
    public void deleteSelection() {
        if (selection.isEmpty() || lifted == null && !lift()) {
            return;
        }
        lifted = null;
        selection.setEmpty();
        // The cleared pixels stay cleared, and the step covers the area they were lifted from.
        view.endEdit(liftedFrom);
    }

    @Override
    public void commit() {
        if (lifted != null) {
            // A null paint draws over what lies at the destination; parts moved off the canvas are
            // clipped.
            new Canvas(image).drawBitmap(lifted, selection.left, selection.top, null);
            Rect bounds = new Rect(liftedFrom);
            // The union covers both the area left empty and the area drawn, so one step undoes the
            // whole move.
            bounds.union(selection);
            lifted = null;
            view.endEdit(bounds);
        }
        selection.setEmpty();
        view.renderer.invalidate(null, false);
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        Bitmap pixels = lifted;
        if (pixels != null) {
            canvas.drawBitmap(pixels, selection.left, selection.top, null);
        }
        if (!selection.isEmpty()) {
            canvas.drawRect(selection, outlinePaint);
        }
    }

    @Override
    public ClipboardItem copy() {
        if (selection.isEmpty()) {
            return null;
        }
        // Lifted pixels are copied out; otherwise they are cut straight from the active layer. The
        // destination is the selection, so a paste lands where the pixels are.
        Bitmap pixels = lifted != null ? lifted.copy(Bitmap.Config.ARGB_8888, false)
                : Bitmap.createBitmap(view.getLayerImage(view.getActiveLayer().id), selection.left, selection.top,
                        selection.width(), selection.height());
        return new ImageClipboardItem(pixels, null, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()),
                new Rect(selection), true);
    }

    private boolean lift() {
        image = view.beginEdit();
        if (image == null) {
            return false;
        }
        liftedFrom.set(selection);
        // The copy is taken before the clear below empties those pixels.
        lifted = Bitmap.createBitmap(image, selection.left, selection.top, selection.width(), selection.height());
        Canvas canvas = new Canvas(image);
        canvas.clipRect(selection);
        // CLEAR within the clip makes just the selected pixels transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        view.renderer.invalidate(selection, true);
        return true;
    }
}
