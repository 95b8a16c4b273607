package com.raltaria.animator.videocreator.canvas.control;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.canvas.tools.ImageTool;
import com.raltaria.animator.videocreator.clipboard.FrameClipboardItem;
import com.raltaria.animator.videocreator.project.FramesTask;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.vblast.fclib.canvas.OnionSettings;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Joins the canvas and the frame files: loads a frame's layer images into the canvas, saves the
 * layers changed there, and on its work thread reads the images, the background and the onion
 * skin (the frames around the active one). Adds new and pasted frames. Call it on the main thread;
 * the listener hears on it too.
 */
public class FrameController {

    public interface Listener {

        void onFrameLayerSaved(int frameNumber, long frameId);

        /** Not reported here: PlaybackController's listener tells the playback rate and end. */
        void onFramesFps(int fps);

        void onPreviewStopped();

        /** The frame's images are in the canvas. */
        void onFrameLoaded(long frameId, int frameNumber);

        /** frameNumber: the request's position, -1 for the end. */
        void onInsertFrameComplete(int frameNumber);
    }

    /** Adds a frame at position, -1 for the end. */
    public static class FrameRequest {

        public int position = -1;
    }

    public static class NewFrameRequest extends FrameRequest {
    }

    /**
     * Adds a frame with data's images: a FrameClipboardItem's Bitmap[] (layer order, bottom first)
     * or an ImageClipboardItem's ImageTool.ImageData, put on the active layer.
     */
    public static class PasteFrameRequest extends FrameRequest {

        public Object data;
    }

    /** The frame in the canvas: its id, 0 for none, negative for a placeholder row. */
    public static class FrameState {

        volatile long activeFrameId;

        public long getActiveFrameId() {
            return activeFrameId;
        }
    }

    /** Reads frame images and composes the onion skin and the background on the work thread. */
    public class WorkHandler extends Handler {

        WorkHandler(Looper looper) {
            super(looper);
        }

        /** A FramesTask adds the frame; the listener hears when it is done. */
        public void sendRequest(final FrameRequest request) {
            FramesTask task = new FramesTask(canvasView.getContext(),
                    result -> listener.onInsertFrameComplete(request.position), true);
            if (!(request instanceof PasteFrameRequest)) {
                task.insertFrame(projectId, request.position);
                return;
            }
            Object data = ((PasteFrameRequest) request).data;
            List<Layer> layers = layersManager.getLayers();
            int[] layerIds = new int[layers.size()];
            Bitmap[] images = data instanceof Bitmap[] ? (Bitmap[]) data : new Bitmap[layerIds.length];
            for (int i = 0; i < layerIds.length; i++) {
                layerIds[i] = layers.get(i).id;
                if (data instanceof ImageTool.ImageData && layerIds[i] == canvasView.getActiveLayer().id) {
                    images[i] = drawImage((ImageTool.ImageData) data);
                }
            }
            task.pasteFrame(projectId, request.position, layerIds, imageFormat, new FrameClipboardItem(images));
        }

        /** Loads the background when it changed; with onion, composes the onion skin again. */
        public void requestRedraw(final boolean onion) {
            final long[][] frameIds = onion ? getOnionFrameIds() : null;
            final List<Layer> layers = layersManager.getVisibleLayers();
            post(() -> {
                Bitmap background = canvasView.getBackgroundImage();
                if (backgroundChanged) {
                    backgroundChanged = false;
                    framesManager.loadMainBackground(background);
                    canvasView.renderer.invalidate(null, true);
                }
                if (onion) {
                    canvasView.setOnionImage(frameIds == null ? null : composeOnion(frameIds, layers,
                            background.getWidth(), background.getHeight()));
                }
            });
        }

        /** Drops the loads not done yet. */
        public void release() {
            removeCallbacksAndMessages(null);
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    public Listener listener;
    public final CanvasView canvasView;
    /** Loads the background once the canvas is set up. */
    public final CanvasView.Listener canvasListener = new CanvasView.Listener() {
        @Override
        public void onCanvasReady() {
            backgroundChanged = true;
            workHandler.requestRedraw(false);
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
        }
    };
    /** The work handler, which loads the frames. */
    public final WorkHandler workHandler;
    public final FrameState frameState = new FrameState();
    public int activeFrameNumber;
    public long projectId;
    /** The project's image format, 0 for PNG. */
    public int imageFormat;
    /** The project folder, as the stage sets it. */
    public File projectDir;
    /** Set when the project background changed: the next redraw loads it. */
    public volatile boolean backgroundChanged;

    private final LayersManager layersManager;
    private final FramesManager framesManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Cursor cursor;
    private boolean onionEnabled;
    private OnionSettings onionSettings;
    private boolean scrubbing;

    public FrameController(CanvasView canvasView, LayersManager layersManager, FramesManager framesManager) {
        this.canvasView = canvasView;
        this.layersManager = layersManager;
        this.framesManager = framesManager;
        canvasView.setLayersManager(layersManager);
        canvasView.addListener(canvasListener);
        layersManager.addOnLayersManagerListener(layersListener);
        HandlerThread thread = new HandlerThread("FrameController");
        thread.start();
        workHandler = new WorkHandler(thread.getLooper());
    }

    /**
     * An added layer may come with images of its own, as an imported video does once its folder is
     * moved in, and a merge draws the removed layer into another: the frame is loaded again after
     * the change's caller is done.
     */
    private final LayersManager.OnLayersManagerListener layersListener = new LayersManager.OnLayersManagerListener() {
        @Override
        public void onPreLayerChanges(LayersManager manager) {
        }

        @Override
        public void onPostLayerChanges(LayersManager manager, int changeFlags) {
            if ((changeFlags & 0x3) != 0 && frameState.activeFrameId > 0) {
                mainHandler.post(() -> loadFrame(frameState.activeFrameId, activeFrameNumber));
            }
        }

        @Override
        public void onLayerPropertyChanged(LayersManager manager, int layerId, int property) {
        }
    };

    /** The _id (first column) of the cursor's row at position, or 0 when there is none. */
    static long getFrameId(Cursor cursor, int position) {
        return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position) ? cursor.getLong(0) : 0;
    }

    /**
     * Writes the active frame's layers changed in the canvas; a placeholder row becomes a frame
     * first. What the active tool holds stays floating. Returns whether it wrote any.
     */
    public boolean saveFrame() {
        Set<Integer> changed = canvasView.getChangedLayers();
        long frameId = frameState.activeFrameId;
        if (frameId < 0 && !changed.isEmpty()) {
            frameId = frameState.activeFrameId = addFramesUpTo(activeFrameNumber);
        }
        if (frameId <= 0 || changed.isEmpty()) {
            return false;
        }
        canvasView.clearChangedLayers();
        for (int layerId : changed) {
            framesManager.writeImage(layerId, frameId,
                    canvasView.getLayerImage(layerId).copy(Bitmap.Config.ARGB_8888, false));
        }
        listener.onFrameLayerSaved(activeFrameNumber, frameId);
        return true;
    }

    /** Places what the active tool holds and saves the active frame, then loads the frame's layer images. */
    public void loadFrame(final long frameId, final int position) {
        canvasView.getToolManager().commitActiveTool();
        saveFrame();
        frameState.activeFrameId = frameId;
        activeFrameNumber = position;
        final List<Layer> layers = layersManager.getLayers();
        workHandler.post(() -> {
            final Map<Integer, Bitmap> images = new HashMap<>();
            for (Layer layer : layers) {
                images.put(layer.id, framesManager.readImage(layer.id, frameId));
            }
            mainHandler.post(() -> {
                // A later load replaces this one.
                if (frameState.activeFrameId == frameId) {
                    canvasView.setFrameImages(images);
                    listener.onFrameLoaded(frameId, position);
                }
            });
        });
    }

    /**
     * Reads the frames beside position into the frames cache. cursor is the frames list; with
     * refresh the onion skin is composed again, as the frames around the active one changed.
     */
    public void preloadFrames(int position, Cursor cursor, boolean refresh) {
        this.cursor = cursor;
        final long[] frameIds = {getFrameId(cursor, position - 1), getFrameId(cursor, position + 1)};
        final List<Layer> layers = layersManager.getLayers();
        workHandler.post(() -> {
            for (long frameId : frameIds) {
                for (Layer layer : layers) {
                    framesManager.readImage(layer.id, frameId);
                }
            }
        });
        if (refresh) {
            workHandler.requestRedraw(true);
        }
    }

    /** While scrubbing, the onion skin is hidden; it comes back when scrubbing ends. */
    public void setScrubbing(boolean scrubbing) {
        this.scrubbing = scrubbing;
        workHandler.requestRedraw(true);
    }

    public void setOnionEnabled(boolean enabled, boolean refresh) {
        onionEnabled = enabled;
        if (refresh) {
            workHandler.requestRedraw(true);
        }
    }

    public void setOnionSettings(OnionSettings settings, boolean refresh) {
        onionSettings = settings;
        if (refresh) {
            workHandler.requestRedraw(true);
        }
    }

    public void insertFrameAtEnd() {
        workHandler.sendRequest(new NewFrameRequest());
    }

    /** The onion frames' ids, nearest first: before the active frame, then after; null for none. */
    private long[][] getOnionFrameIds() {
        OnionSettings settings = onionSettings;
        if (!onionEnabled || scrubbing || settings == null) {
            return null;
        }
        long[][] frameIds = {new long[settings.framesBefore], new long[settings.framesAfter]};
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < frameIds[side].length; i++) {
                frameIds[side][i] = getFrameId(cursor, activeFrameNumber + (side == 0 ? -1 - i : 1 + i));
            }
        }
        return frameIds;
    }

    /**
     * The frames before (red with traditional colours) and after (green), each step farther away
     * fainter, the nearest at the onion opacity.
     */
    private Bitmap composeOnion(long[][] frameIds, List<Layer> layers, int width, int height) {
        OnionSettings settings = onionSettings;
        Bitmap onion = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(onion);
        Paint paint = new Paint();
        for (int side = 0; side < 2; side++) {
            if (settings.traditionalColorEnabled) {
                paint.setColorFilter(new PorterDuffColorFilter(side == 0 ? Color.RED : Color.GREEN,
                        PorterDuff.Mode.SRC_IN));
            }
            int count = frameIds[side].length;
            for (int i = count - 1; i >= 0; i--) {
                frame.eraseColor(Color.TRANSPARENT);
                framesManager.drawFrame(frame, frameIds[side][i], layers);
                paint.setAlpha(Math.round(255 * settings.opacity * (count - i) / count));
                canvas.drawBitmap(frame, 0, 0, paint);
            }
        }
        return onion;
    }

    /** Clipboard images always carry both rects: the source goes onto the destination, then the matrix. */
    private Bitmap drawImage(ImageTool.ImageData data) {
        Bitmap background = canvasView.getBackgroundImage();
        Bitmap image = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(data.srcRect), new RectF(data.dstRect), Matrix.ScaleToFit.FILL);
        if (data.matrix != null) {
            matrix.postConcat(data.matrix);
        }
        Canvas canvas = new Canvas(image);
        canvas.concat(matrix);
        canvas.drawBitmap(data.bitmap, data.srcRect, data.srcRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return image;
    }

    /** Adds empty frames at the end up to frameNumber; the last one's id, 0 or -1 on failure. */
    private long addFramesUpTo(int frameNumber) {
        Context context = canvasView.getContext();
        Cursor frames = FramesTable.query(context, new String[]{FramesTable._ID}, projectId, false);
        long frameId = 0;
        for (int count = frames.getCount(); count <= frameNumber && frameId >= 0; count++) {
            frameId = FramesTable.insert(context, projectId, -1);
        }
        frames.close();
        return frameId;
    }
}
