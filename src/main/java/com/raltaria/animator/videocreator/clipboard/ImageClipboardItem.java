package com.raltaria.animator.videocreator.clipboard;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.raltaria.animator.videocreator.canvas.tools.ImageTool;

/**
 * Copied pixels: the part sourceRect of the bitmap goes onto destRect of the canvas, then through
 * the matrix (null: none), keeping its aspect or not, as ImageTool.ImageData says.
 */
public class ImageClipboardItem extends ClipboardItem {

    private final Bitmap bitmap;
    private final Matrix matrix;
    private final Rect sourceRect;
    private final Rect destRect;
    private final boolean keepAspect;

    public ImageClipboardItem(Bitmap bitmap, Matrix matrix, Rect sourceRect, Rect destRect, boolean keepAspect) {
        this.bitmap = bitmap;
        this.matrix = matrix == null ? null : new Matrix(matrix);
        this.sourceRect = sourceRect;
        this.destRect = destRect;
        this.keepAspect = keepAspect;
    }

    @Override
    public int getType() {
        return TYPE_IMAGE;
    }

    /** The image as ImageTool.insertImage takes it. */
    @Override
    public Object getData() {
        return new ImageTool.ImageData(bitmap, matrix, sourceRect, destRect);
    }

    /** The bitmap is left to the garbage collector: data handed out by getData may still use it. */
    @Override
    protected void onReleased() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Rect getSourceRect() {
        return sourceRect;
    }

    public Rect getDestRect() {
        return destRect;
    }

    public boolean keepAspect() {
        return keepAspect;
    }
}
