package com.raltaria.animator.videocreator.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.raltaria.animator.videocreator.canvas.tools.CanvasTool;

import java.util.Collections;
import java.util.List;

/**
 * Composes the canvas on its own thread: the background, the onion image and the visible layers at
 * their opacity into layerBitmap, the active tool's overlay into overlayBitmap, and both with the
 * grid into the back buffer, which then becomes the front buffer the view shows through the
 * viewport. All buffers are of the canvas' size.
 */
public class CanvasRenderer extends Handler {

    /** Set once setup has made the buffers. */
    public volatile boolean ready;
    public Bitmap frontBuffer;
    public Bitmap backBuffer;
    public Bitmap layerBitmap;
    public Bitmap overlayBitmap;
    public Canvas frontCanvas;
    public Canvas backCanvas;
    public Canvas layerCanvas;
    public Canvas overlayCanvas;

    /** Canvas to view coordinates; main thread only. */
    final Matrix viewport = new Matrix();
    /** The visible layers' images, bottom first, with their alpha (0 to 255). */
    volatile List<Pair<Bitmap, Integer>> layers = Collections.emptyList();

    private final CanvasView view;
    private final Rect fitPadding = new Rect();
    private final Rect layersDirty = new Rect();
    private final Paint paint = new Paint();
    private final Paint copyPaint = new Paint();

    CanvasRenderer(CanvasView view, Looper looper) {
        super(looper);
        this.view = view;
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    void setup(int width, int height) {
        ready = false;
        synchronized (this) {
            frontBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frontCanvas = new Canvas(frontBuffer);
            backCanvas = new Canvas(backBuffer);
            layerCanvas = new Canvas(layerBitmap);
            overlayCanvas = new Canvas(overlayBitmap);
        }
        ready = true;
    }

    /**
     * Composes the canvas again on the renderer thread: the layers within dirty (null: all) when
     * layers is true, and always the tool's overlay and the grid.
     */
    public void invalidate(Rect dirty, boolean layers) {
        if (layers) {
            synchronized (layersDirty) {
                if (dirty == null) {
                    layersDirty.set(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                } else {
                    layersDirty.union(dirty);
                }
            }
        }
        if (!hasMessages(0)) {
            sendEmptyMessage(0);
        }
    }

    /** The canvas fits the view within the fit padding, centred. */
    public void resetViewport() {
        if (!ready || view.getWidth() == 0) {
            return;
        }
        RectF area = new RectF(fitPadding.left, fitPadding.top, view.getWidth() - fitPadding.right,
                view.getHeight() - fitPadding.bottom);
        Matrix fit = new Matrix();
        fit.setRectToRect(new RectF(0, 0, layerBitmap.getWidth(), layerBitmap.getHeight()), area,
                Matrix.ScaleToFit.CENTER);
        setViewport(fit);
    }

    public void setFitPadding(int left, int top, int right, int bottom) {
        fitPadding.set(left, top, right, bottom);
        resetViewport();
    }

    void setViewport(Matrix matrix) {
        viewport.set(matrix);
        float[] values = new float[9];
        viewport.getValues(values);
        for (CanvasView.Listener listener : view.listeners) {
            listener.onViewportChanged(Math.round(viewport.mapRadius(100)), Math.round(values[Matrix.MTRANS_X]),
                    Math.round(values[Matrix.MTRANS_Y]));
        }
        view.invalidate();
    }

    @Override
    public void handleMessage(Message msg) {
        Rect dirty = new Rect();
        synchronized (layersDirty) {
            dirty.set(layersDirty);
            layersDirty.setEmpty();
        }
        if (!ready) {
            return;
        }
        if (dirty.intersect(0, 0, layerBitmap.getWidth(), layerBitmap.getHeight())) {
            layerCanvas.save();
            layerCanvas.clipRect(dirty);
            layerCanvas.drawBitmap(view.backgroundImage, 0, 0, copyPaint);
            Bitmap onion = view.onionImage;
            if (onion != null) {
                layerCanvas.drawBitmap(onion, 0, 0, null);
            }
            for (Pair<Bitmap, Integer> layer : layers) {
                paint.setAlpha(layer.second);
                layerCanvas.drawBitmap(layer.first, 0, 0, paint);
            }
            layerCanvas.restore();
        }
        overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        CanvasTool tool = view.toolManager.activeTool;
        if (tool != null) {
            tool.drawOverlay(overlayCanvas);
        }
        backCanvas.drawBitmap(layerBitmap, 0, 0, copyPaint);
        backCanvas.drawBitmap(overlayBitmap, 0, 0, null);
        if (view.gridEnabled) {
            view.grid.setBounds(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            view.grid.draw(backCanvas);
        }
        synchronized (this) {
            Bitmap buffer = frontBuffer;
            frontBuffer = backBuffer;
            backBuffer = buffer;
            Canvas canvas = frontCanvas;
            frontCanvas = backCanvas;
            backCanvas = canvas;
        }
        view.postInvalidate();
    }
}
