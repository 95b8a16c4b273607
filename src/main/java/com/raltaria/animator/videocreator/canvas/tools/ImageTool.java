/*
 * Holds one image over the canvas, drawn as an overlay through the Transform's matrix until it is
 * committed into the active layer. insertImage first commits any image already held, then maps the
 * image's source rectangle onto the destination and appends the caller's matrix. Touches go to the
 * Transform, and the mode it returns picks which listener calls are made. Committing draws between
 * view.beginEdit and view.endEdit, so the placed image becomes one history step.
 */
package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.clipboard.ClipboardItem;
import com.raltaria.animator.videocreator.clipboard.ImageClipboardItem;

/**
 * Places an image over the canvas, to be dragged, turned and scaled (see Transform); a tap beside
 * it, or committing, draws it into the layer.
 */
public class ImageTool extends CanvasTool {

    public interface Listener {

        void onImageMoved(int x, int y);

        void onImageResized(int width, int height);

        void onImageRotated(float angle);
    }

    /**
     * An image to place: the part srcRect of bitmap (null: all) goes onto dstRect of the canvas
     * (null: its own size at the canvas' centre), then through matrix (null: none).
     */
    public static class ImageData {

        public final Bitmap bitmap;
        public final Matrix matrix;
        public final Rect srcRect;
        public final Rect dstRect;

        public ImageData(Bitmap bitmap, Matrix matrix, Rect srcRect, Rect dstRect) {
            this.bitmap = bitmap;
            this.matrix = matrix;
            this.srcRect = srcRect;
            this.dstRect = dstRect;
        }
    }

    public Listener listener;

    private final Transform transform = new Transform();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private final Rect source = new Rect();
    private boolean keepAspect;

    public ImageTool(CanvasView view) {
        super(view, 8);
    }

    /**
     * Commits the image held, then holds data's. keepAspect: the image keeps its aspect within
     * the destination rather than filling it. listener, when not null, replaces the listener.
     */
    public void insertImage(ImageData data, Listener listener, boolean keepAspect) {
        commit();
        if (listener != null) {
            this.listener = listener;
        }
        this.keepAspect = keepAspect;
        // A null srcRect takes the whole bitmap.
        source.set(data.srcRect != null ? data.srcRect : new Rect(0, 0, data.bitmap.getWidth(), data.bitmap.getHeight()));
        Rect destination = data.dstRect;
        if (destination == null) {
            Bitmap canvas = view.getBackgroundImage();
            destination = new Rect(0, 0, source.width(), source.height());
            // With no destination the image keeps its size and is centred on the background, e.g.
            // canvas 1280x720 and source 400x300 give an offset of (440, 210), so the destination
            // is (440, 210, 840, 510).
            destination.offset((canvas.getWidth() - source.width()) / 2, (canvas.getHeight() - source.height()) / 2);
        }
        transform.reset();
        transform.setBounds(new RectF(source));
        // CENTER scales evenly and centres within the destination, e.g. 400x300 into 200x200
        // scales by 0.5 to 200x150, 25 pixels down from the top; FILL stretches to fill it
        // exactly.
        transform.matrix.setRectToRect(new RectF(source), new RectF(destination),
                keepAspect ? Matrix.ScaleToFit.CENTER : Matrix.ScaleToFit.FILL);
        if (data.matrix != null) {
            // postConcat applies the caller's matrix after the rect mapping, that is in canvas
            // coordinates.
            transform.matrix.postConcat(data.matrix);
        }
        bitmap = data.bitmap;
        view.renderer.invalidate(null, false);
    }

    @Override
    public void onTouch(int action, float x, float y, float pressure) {
        // Mode 0 stands for no change: no listener call and no redraw follow.
        int mode = bitmap != null ? transform.onTouch(action, x, y, view.getTouchRadius()) : 0;
        RectF box = transform.getMappedBounds();
        if (mode != 0 && listener != null) {
            if (mode == Transform.MOVE) {
                listener.onImageMoved(Math.round(box.left), Math.round(box.top));
            } else {
                // Any mode other than MOVE reports both the new size and the angle.
                listener.onImageResized(Math.round(box.width()), Math.round(box.height()));
                listener.onImageRotated(transform.getAngle());
            }
        }
        if (mode != 0) {
            view.renderer.invalidate(null, false);
        }
    }

    @Override
    public void onTap(float x, float y) {
        if (bitmap != null && !transform.contains(x, y)) {
            commit();
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        Bitmap image = bitmap;
        if (image != null) {
            draw(canvas, image);
        }
    }

    @Override
    public void commit() {
        if (bitmap == null) {
            return;
        }
        // When beginEdit gives no layer image, nothing is drawn but the held image is still
        // dropped below.
        Bitmap image = view.beginEdit();
        if (image != null) {
            draw(new Canvas(image), bitmap);
            Rect bounds = new Rect();
            transform.getMappedBounds().roundOut(bounds);
            // One pixel of margin on each side, since bitmap filtering can touch pixels just
            // outside the rounded-out mapped bounds.
            bounds.inset(-1, -1);
            view.endEdit(bounds);
        }
        bitmap = null;
        view.renderer.invalidate(null, false);
    }

    @Override
    public ClipboardItem copy() {
        // source goes in as both rectangles with the matrix, matching draw, so pasting rebuilds
        // the same placement.
        return bitmap == null ? null
                : new ImageClipboardItem(bitmap, transform.matrix, new Rect(source), new Rect(source), keepAspect);
    }

    private void draw(Canvas canvas, Bitmap image) {
        canvas.save();
        canvas.concat(transform.matrix);
        // source is both the source and destination rectangle, so only the matrix set up in
        // insertImage places the image.
        canvas.drawBitmap(image, source, source, paint);
        canvas.restore();
    }
}
