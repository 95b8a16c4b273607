package com.raltaria.animator.videocreator.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.raltaria.animator.videocreator.canvas.gestures.touch.TouchDetector;
import com.raltaria.animator.videocreator.canvas.history.HistoryCache;
import com.raltaria.animator.videocreator.canvas.history.HistoryManager;
import com.raltaria.animator.videocreator.canvas.settings.GridSettings;
import com.raltaria.animator.videocreator.canvas.tools.CanvasTool;
import com.raltaria.animator.videocreator.clipboard.ClipboardItem;
import com.raltaria.animator.videocreator.clipboard.ImageClipboardItem;
import com.raltaria.animator.videocreator.drawable.GridDrawable;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stage's drawing surface. One finger works the active tool on the active layer's image of the
 * loaded frame; two fingers pan and zoom the viewport. The frame's content (its layer images, the
 * background and the onion image) is set from outside, and the layers that changed since are
 * known, so that they can be saved. Call it on the main thread.
 */
public class CanvasView extends View {

    public interface Listener {

        void onCanvasReady();

        /** Locked while a finger is on the canvas. */
        void onInputLockChanged(boolean locked);

        void onHistoryChanged(boolean historyChanged, boolean canUndo, boolean canRedo);

        /** zoom: the canvas pixel's size on screen in percent; x, y: its offset on screen. */
        void onViewportChanged(int zoom, int x, int y);

        /** -75: the active layer is locked; -76: it is hidden. */
        void onCanvasError(int error);
    }

    /** setInputFlag flags: fingers draw, a stylus draws, a stylus' pressure sets the line width. */
    private static final int INPUT_FINGER = 1;
    private static final int INPUT_STYLUS = 2;
    private static final int INPUT_PRESSURE = 8;

    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public final CanvasRenderer renderer;
    public final CanvasToolManager toolManager;
    public final HistoryManager history;

    final GridDrawable grid;
    boolean gridEnabled;
    Bitmap backgroundImage;
    volatile Bitmap onionImage;

    private final Map<Integer, Bitmap> layerImages = new HashMap<>();
    private final Set<Integer> changedLayers = new HashSet<>();
    private final TouchDetector touchDetector;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private LayersManager layersManager;
    private int inputFlags = INPUT_FINGER | INPUT_STYLUS | INPUT_PRESSURE;
    private boolean touchInputDisabled;
    private boolean drawInputDisabled;
    private boolean inputLocked;
    private CanvasTool touchTool;
    private float pressure;
    private float startDistance;
    private final float[] startFocus = new float[2];
    private final Matrix startViewport = new Matrix();

    private final LayersManager.OnLayersManagerListener layersListener =
            new LayersManager.OnLayersManagerListener() {
        @Override
        public void onPreLayerChanges(LayersManager manager) {
        }

        @Override
        public void onPostLayerChanges(LayersManager manager, int changeFlags) {
            updateLayers();
        }

        @Override
        public void onLayerPropertyChanged(LayersManager manager, int layerId, int property) {
            updateLayers();
        }
    };

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        HandlerThread thread = new HandlerThread("CanvasRenderer");
        thread.start();
        renderer = new CanvasRenderer(this, thread.getLooper());
        toolManager = new CanvasToolManager(this);
        history = new HistoryManager(this);
        grid = new GridDrawable(context);
        touchDetector = new TouchDetector(context);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public CanvasToolManager getToolManager() {
        return toolManager;
    }

    /** While a finger is on the canvas. */
    public boolean isBusy() {
        return inputLocked;
    }

    /**
     * Makes the buffers for a canvas of width x height pixels. Returns 0, -7 when memory is short
     * or -1 for a size below one pixel. onCanvasReady follows on the main looper.
     */
    public int setup(int width, int height) {
        if (width < 1 || height < 1) {
            return -1;
        }
        try {
            backgroundImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            HistoryCache.getInstance().getBitmap(width, height);
            renderer.setup(width, height);
        } catch (OutOfMemoryError e) {
            renderer.ready = false;
            return -7;
        }
        layerImages.clear();
        changedLayers.clear();
        updateLayers();
        renderer.resetViewport();
        post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onCanvasReady();
                }
            }
        });
        return 0;
    }

    /** The touch keeps panning and zooming but no longer reaches the tools. */
    public void setDrawInputDisabled(boolean disabled) {
        drawInputDisabled = disabled;
    }

    public void setTouchInputDisabled(boolean disabled) {
        touchInputDisabled = disabled;
    }

    /** value 0 clears flag, any other sets it: 1 fingers draw, 2 a stylus draws, 8 stylus pressure. */
    public void setInputFlag(int value, int flag) {
        inputFlags = value != 0 ? inputFlags | flag : inputFlags & ~flag;
    }

    /** redraw: compose the canvas again now. */
    public void setGridSettings(GridSettings settings, boolean redraw) {
        grid.setOpacity(settings.opacity);
        grid.setHorizontalSpacing(settings.hSpacing);
        grid.setVerticalSpacing(settings.vSpacing);
        if (redraw) {
            renderer.invalidate(null, false);
        }
    }

    public void setGridEnabled(boolean enabled) {
        gridEnabled = enabled;
        renderer.invalidate(null, false);
    }

    /**
     * A clipboard item of what the active tool holds (a selection, a text, an image), else of the
     * active layer's image; null on failure, with the int "error" in out (-1 nothing loaded, -7
     * memory short). out's String "copy_from" tells which: "tool" and the tool id, or "layer".
     */
    public ClipboardItem copy(Bundle out) {
        CanvasTool tool = toolManager.activeTool;
        Layer layer = getActiveLayer();
        try {
            ClipboardItem item = tool == null ? null : tool.copy();
            out.putString("copy_from", item != null ? "tool" + tool.toolId : "layer");
            if (item == null && layer != null && renderer.ready) {
                Bitmap image = getLayerImage(layer.id);
                Rect all = new Rect(0, 0, image.getWidth(), image.getHeight());
                item = new ImageClipboardItem(image.copy(Bitmap.Config.ARGB_8888, false), null, all, all, true);
            }
            if (item == null) {
                out.putInt("error", -1);
            }
            return item;
        } catch (OutOfMemoryError e) {
            out.putInt("error", -7);
            return null;
        }
    }

    /** The layers to show, their opacity and which is active; changes to them redraw the canvas. */
    public void setLayersManager(LayersManager manager) {
        if (layersManager != null) {
            layersManager.removeOnLayersManagerListener(layersListener);
        }
        layersManager = manager;
        manager.addOnLayersManagerListener(layersListener);
        updateLayers();
    }

    /**
     * Loads a frame: its layer images by layer id, each of the canvas' size (immutable ones are
     * copied); a layer without one starts empty. Clears the history and the changed marks.
     */
    public void setFrameImages(Map<Integer, Bitmap> images) {
        layerImages.clear();
        for (Map.Entry<Integer, Bitmap> entry : images.entrySet()) {
            Bitmap image = entry.getValue();
            if (image != null) {
                layerImages.put(entry.getKey(), image.isMutable() ? image : image.copy(Bitmap.Config.ARGB_8888, true));
            }
        }
        changedLayers.clear();
        history.clear();
        updateLayers();
    }

    /** The loaded frame's image of the layer, made empty when it has none. */
    public Bitmap getLayerImage(int layerId) {
        Bitmap image = layerImages.get(layerId);
        if (image == null) {
            image = Bitmap.createBitmap(backgroundImage.getWidth(), backgroundImage.getHeight(),
                    Bitmap.Config.ARGB_8888);
            layerImages.put(layerId, image);
            updateLayers();
        }
        return image;
    }

    /** The ids of the layers whose images changed since the frame was loaded or the marks cleared. */
    public Set<Integer> getChangedLayers() {
        return new HashSet<>(changedLayers);
    }

    public void clearChangedLayers() {
        changedLayers.clear();
    }

    /**
     * The canvas-sized image under the layers (FramesManager.loadMainBackground draws into it);
     * call renderer.invalidate(null, true) after changing it.
     */
    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    /** Drawn between the background and the layers as it is, or nothing when null. */
    public void setOnionImage(Bitmap image) {
        onionImage = image;
        renderer.invalidate(null, true);
    }

    /**
     * Before a tool changes the active layer's image: returns it and keeps its pixels for the
     * history, or reports -75 (locked) or -76 (hidden) and returns null.
     */
    public Bitmap beginEdit() {
        Layer layer = getActiveLayer();
        if (layer == null || !renderer.ready) {
            return null;
        }
        int error = layer.locked ? -75 : layer.visible ? 0 : -76;
        if (error != 0) {
            for (Listener listener : listeners) {
                listener.onCanvasError(error);
            }
            return null;
        }
        Bitmap image = getLayerImage(layer.id);
        history.begin(layer.id, image);
        return image;
    }

    /** After an edit begun with beginEdit: records the change within bounds for undo. */
    public void endEdit(Rect bounds) {
        history.end(bounds);
    }

    /** Marks the layer changed and redraws bounds (null: all). */
    public void onLayerChanged(int layerId, Rect bounds) {
        changedLayers.add(layerId);
        renderer.invalidate(bounds, true);
    }

    /** How near, in canvas pixels, a touch must come to a handle: 24 dp on screen. */
    public float getTouchRadius() {
        return 24 * getResources().getDisplayMetrics().density / renderer.viewport.mapRadius(1);
    }

    /** null before a layers manager is set. */
    public Layer getActiveLayer() {
        return layersManager == null ? null
                : layersManager.getLayerById(layersManager.getLayerId(layersManager.getActiveLayerNumber()));
    }

    private void updateLayers() {
        List<Pair<Bitmap, Integer>> layers = new ArrayList<>();
        if (layersManager != null) {
            for (Layer layer : layersManager.getVisibleLayers()) {
                Bitmap image = layerImages.get(layer.id);
                if (image != null) {
                    layers.add(Pair.create(image, Math.round(layer.opacity * 255)));
                }
            }
        }
        renderer.layers = layers;
        renderer.invalidate(null, true);
    }

    private void setInputLocked(boolean locked) {
        inputLocked = locked;
        for (Listener listener : listeners) {
            listener.onInputLockChanged(locked);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        renderer.resetViewport();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (renderer) {
            if (renderer.frontBuffer != null) {
                canvas.drawBitmap(renderer.frontBuffer, renderer.viewport, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchInputDisabled || !renderer.ready) {
            return false;
        }
        int action = event.getActionMasked();
        boolean tap = touchDetector.onTouchEvent(event);
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        renderer.viewport.invert(inverse);
        inverse.mapPoints(point);
        if (action == MotionEvent.ACTION_DOWN) {
            setInputLocked(true);
            boolean stylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
            if (!drawInputDisabled && (inputFlags & (stylus ? INPUT_STYLUS : INPUT_FINGER)) != 0) {
                touchTool = toolManager.activeTool;
                pressure = stylus && (inputFlags & INPUT_PRESSURE) != 0 ? event.getPressure() : 1;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            // A second finger takes the gesture from the tool, which drops what it began.
            if (touchTool != null) {
                touchTool.onTouch(MotionEvent.ACTION_CANCEL, point[0], point[1], pressure);
                touchTool = null;
            }
            startDistance = getFocus(event, startFocus);
            startViewport.set(renderer.viewport);
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1 && startDistance > 0) {
            float[] focus = new float[2];
            float scale = getFocus(event, focus) / startDistance;
            Matrix viewport = new Matrix(startViewport);
            viewport.postScale(scale, scale, startFocus[0], startFocus[1]);
            viewport.postTranslate(focus[0] - startFocus[0], focus[1] - startFocus[1]);
            renderer.setViewport(viewport);
        }
        if (touchTool != null) {
            touchTool.onTouch(action, point[0], point[1], pressure);
            if (tap) {
                touchTool.onTap(point[0], point[1]);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTool = null;
            setInputLocked(false);
        }
        return true;
    }

    CanvasTool getTouchTool() {
        return touchTool;
    }

    /** Puts the first two fingers' midpoint in focus and returns their distance. */
    private static float getFocus(MotionEvent event, float[] focus) {
        focus[0] = (event.getX(0) + event.getX(1)) / 2;
        focus[1] = (event.getY(0) + event.getY(1)) / 2;
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
