/*
 * Stands in for com.vblast.fclib.io.FramesManager of fclib, the app's native drawing and audio
 * library, which no registry serves.
 */
package com.vblast.fclib.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the images of a project's frames as PNG files under the project folder:
 * layers/LAYER_ID/FRAME_ID.png for each frame's image on each layer, and background0.png or
 * background1.png for the project background (background1.png wins when both exist). The last
 * images read stay in a small in-memory cache.
 */
public class FramesManager {

    /** progress: 0 to 100. */
    public interface OnProgressListener {

        void onProgress(int progress);
    }

    private LayersManager layersManager;
    private File projectDir;
    private int imageFileFormat;
    private boolean traditionalOnionEnabled;
    private int cacheImageCount;
    private Bitmap mainBackground;
    private final Map<String, Bitmap> cachedImages = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > cacheImageCount;
        }
    };

    /** The folder of the layers' folders. */
    public static File getLayersDir(File projectDir) {
        return new File(projectDir, "layers");
    }

    /** The folder of a layer's frame images. */
    public static File getLayerDir(File projectDir, int layerId) {
        return new File(getLayersDir(projectDir), String.valueOf(layerId));
    }

    /** A frame's image in a layer's folder. */
    public static File getImageFile(File layerDir, long frameId) {
        return new File(layerDir, frameId + ".png");
    }

    public static File getBackgroundFile(File projectDir, int index) {
        return new File(projectDir, "background" + index + ".png");
    }

    /** Layer opacities come from it. */
    public void setLayersManager(LayersManager layersManager) {
        this.layersManager = layersManager;
    }

    /** -1 when the folder is missing or holds no background file. */
    public synchronized int setProjectPath(String path) {
        File dir = new File(path);
        if (!dir.isDirectory() || !getBackgroundFile(dir, 1).exists() && !getBackgroundFile(dir, 0).exists()) {
            return -1;
        }
        projectDir = dir;
        mainBackground = null;
        clearCachedImages();
        return 0;
    }

    /** 0 is PNG, the only format this replacement writes. */
    public void setImageFileFormat(int format) {
        imageFileFormat = format;
    }

    /** The onion frames take the colours of OnionSettings.traditionalColorEnabled. */
    public void setTraditionalOnionEnabled(boolean enabled) {
        traditionalOnionEnabled = enabled;
    }

    /** How many frame images the cache holds. */
    public void setCacheImageCount(int count) {
        synchronized (cachedImages) {
            cacheImageCount = count;
            cachedImages.clear();
        }
    }

    public void clearCachedImages() {
        synchronized (cachedImages) {
            cachedImages.clear();
        }
    }

    /** The background file is read again at the next loadMainBackground. */
    public synchronized void clearCachedMainBackground() {
        mainBackground = null;
    }

    /** Draws the project background scaled over the whole of target. */
    public synchronized boolean loadMainBackground(Bitmap target) {
        if (mainBackground == null && projectDir != null) {
            File file = getBackgroundFile(projectDir, 1);
            if (!file.exists()) {
                file = getBackgroundFile(projectDir, 0);
            }
            mainBackground = decode(file);
        }
        if (mainBackground == null) {
            return false;
        }
        target.eraseColor(Color.TRANSPARENT);
        new Canvas(target).drawBitmap(mainBackground, null,
                new Rect(0, 0, target.getWidth(), target.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return true;
    }

    /**
     * Draws the source layer's image over the target layer's, at the source layer's opacity, in
     * every frame of frames, and saves the target's. Returns 0, or -1 without a project, -2 when an
     * image cannot be read, -3 when one cannot be written. Closes frames.
     */
    public int mergeFrameLayers(int targetLayerId, int sourceLayerId, FrameSource frames,
            OnProgressListener listener) {
        try {
            if (projectDir == null) {
                return -1;
            }
            Layer source = layersManager == null ? null : layersManager.getLayerById(sourceLayerId);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(source == null ? 255 : Math.round(source.opacity * 255));
            int count = frames.getCount();
            for (int i = 0; i < count; i++) {
                long frameId = frames.getFrameId(i);
                if (getImageFile(sourceLayerId, frameId).exists()) {
                    boolean hasTarget = getImageFile(targetLayerId, frameId).exists();
                    Bitmap over = readImage(sourceLayerId, frameId);
                    Bitmap under = hasTarget ? readImage(targetLayerId, frameId) : null;
                    if (over == null || hasTarget && under == null) {
                        return -2;
                    }
                    Bitmap merged = under == null
                            ? Bitmap.createBitmap(over.getWidth(), over.getHeight(), Bitmap.Config.ARGB_8888)
                            : under.copy(Bitmap.Config.ARGB_8888, true);
                    new Canvas(merged).drawBitmap(over, null,
                            new Rect(0, 0, merged.getWidth(), merged.getHeight()), paint);
                    if (!writeImage(targetLayerId, frameId, merged)) {
                        return -3;
                    }
                }
                if (listener != null) {
                    listener.onProgress(100 * (i + 1) / count);
                }
            }
            return 0;
        } finally {
            frames.close();
        }
    }

    /** Draws the frame's images of layers, bottom first, at their opacity, scaled over target. */
    public void drawFrame(Bitmap target, long frameId, List<Layer> layers) {
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect bounds = new Rect(0, 0, target.getWidth(), target.getHeight());
        for (Layer layer : layers) {
            Bitmap image = readImage(layer.id, frameId);
            if (image != null) {
                paint.setAlpha(Math.round(layer.opacity * 255));
                canvas.drawBitmap(image, null, bounds, paint);
            }
        }
    }

    private File getImageFile(int layerId, long frameId) {
        return getImageFile(getLayerDir(projectDir, layerId), frameId);
    }

    /** A frame's image on a layer, through the cache; null when the file is missing or unreadable. */
    public Bitmap readImage(int layerId, long frameId) {
        String key = layerId + "/" + frameId;
        synchronized (cachedImages) {
            Bitmap image = cachedImages.get(key);
            if (image != null) {
                return image;
            }
        }
        Bitmap image = decode(getImageFile(layerId, frameId));
        if (image != null) {
            synchronized (cachedImages) {
                cachedImages.put(key, image);
            }
        }
        return image;
    }

    /** null when the file is missing or unreadable; decodeFile would make a missing file under Robolectric. */
    public static Bitmap decode(File file) {
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Writes image to a PNG file, making its folder; false when it fails. */
    public static boolean writeImage(File file, Bitmap image) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes a frame's image on a layer and caches it: image must not change afterwards. */
    public boolean writeImage(int layerId, long frameId, Bitmap image) {
        if (!writeImage(getImageFile(layerId, frameId), image)) {
            return false;
        }
        synchronized (cachedImages) {
            cachedImages.put(layerId + "/" + frameId, image);
        }
        return true;
    }
}
