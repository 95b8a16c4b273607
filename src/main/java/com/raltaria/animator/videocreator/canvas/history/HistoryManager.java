package com.raltaria.animator.videocreator.canvas.history;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.raltaria.animator.videocreator.canvas.CanvasView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Undo and redo of the loaded frame's edits. Each step keeps a layer's pixels within the edited
 * bounds before and after the edit; the last 20 steps are kept.
 */
public class HistoryManager {

    private static final int MAX_STEPS = 20;

    private static class Step {

        final int layerId;
        final Rect bounds;
        final Bitmap before;
        final Bitmap after;

        Step(int layerId, Rect bounds, Bitmap before, Bitmap after) {
            this.layerId = layerId;
            this.bounds = bounds;
            this.before = before;
            this.after = after;
        }
    }

    private final CanvasView view;
    private final Paint copyPaint = new Paint();
    private final List<Step> steps = new ArrayList<>();
    /** The steps before this one are done. */
    private int done;
    private int editLayerId;
    private Bitmap editImage;
    private Bitmap editBefore;

    public HistoryManager(CanvasView view) {
        this.view = view;
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /** Keeps the layer image's pixels before an edit in the HistoryCache buffer. */
    public void begin(int layerId, Bitmap image) {
        editLayerId = layerId;
        editImage = image;
        editBefore = HistoryCache.getInstance().getBitmap(image.getWidth(), image.getHeight());
        new Canvas(editBefore).drawBitmap(image, 0, 0, copyPaint);
    }

    /** Puts back the edited image's pixels within bounds (null: all) as they were at begin. */
    public void restore(Rect bounds) {
        new Canvas(editImage).drawBitmap(editBefore, bounds, bounds == null ? new Rect(0, 0,
                editImage.getWidth(), editImage.getHeight()) : bounds, copyPaint);
    }

    /** Records the edit begun last as a step, within bounds, and drops the steps undone. */
    public synchronized void end(Rect bounds) {
        Rect area = new Rect(bounds);
        if (!area.intersect(0, 0, editImage.getWidth(), editImage.getHeight())) {
            return;
        }
        Step step = new Step(editLayerId, area,
                Bitmap.createBitmap(editBefore, area.left, area.top, area.width(), area.height()),
                Bitmap.createBitmap(editImage, area.left, area.top, area.width(), area.height()));
        steps.subList(done, steps.size()).clear();
        steps.add(step);
        if (steps.size() > MAX_STEPS) {
            steps.remove(0);
        }
        done = steps.size();
        view.onLayerChanged(editLayerId, area);
        notifyChanged(true);
    }

    /** Undoes the last step; what the active tool holds is committed first, as a step. */
    public synchronized void undo() {
        view.toolManager.commitActiveTool();
        if (done > 0) {
            Step step = steps.get(--done);
            apply(step, step.before);
        }
    }

    public synchronized void redo() {
        view.toolManager.commitActiveTool();
        if (done < steps.size()) {
            Step step = steps.get(done++);
            apply(step, step.after);
        }
    }

    /** Drops every step, as when another frame loads. */
    public synchronized void clear() {
        steps.clear();
        done = 0;
        notifyChanged(false);
    }

    /** Drops every step when the stage goes; they are kept in memory, none under tempDir. */
    public synchronized void clearCache(File tempDir) {
        steps.clear();
        done = 0;
    }

    private void apply(Step step, Bitmap pixels) {
        new Canvas(view.getLayerImage(step.layerId)).drawBitmap(pixels, step.bounds.left, step.bounds.top,
                copyPaint);
        view.onLayerChanged(step.layerId, step.bounds);
        notifyChanged(true);
    }

    private void notifyChanged(boolean historyChanged) {
        for (CanvasView.Listener listener : view.listeners) {
            listener.onHistoryChanged(historyChanged, done > 0, done < steps.size());
        }
    }
}
