package com.raltaria.animator.videocreator.canvas.history;

import android.graphics.Bitmap;

/**
 * Holds, for the whole app, the canvas-sized buffer where a layer's image is kept while a tool
 * changes it, so that each edit need not make one.
 */
public class HistoryCache {

    /** The buffer's bitmap; release frees it, and the next edit makes a new one. */
    public static class Buffer {

        final Bitmap bitmap;

        Buffer(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public void release() {
            bitmap.recycle();
        }
    }

    private static final HistoryCache instance = new HistoryCache();

    public Buffer buffer;

    public static HistoryCache getInstance() {
        return instance;
    }

    /** The buffer's bitmap, made anew when it was released or is of another size. */
    public synchronized Bitmap getBitmap(int width, int height) {
        if (buffer == null || buffer.bitmap.isRecycled() || buffer.bitmap.getWidth() != width
                || buffer.bitmap.getHeight() != height) {
            buffer = new Buffer(width, height);
        }
        return buffer.bitmap;
    }
}
