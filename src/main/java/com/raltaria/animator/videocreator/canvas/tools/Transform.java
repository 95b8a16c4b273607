package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Places a floating text or image on the canvas: its box in its own coordinates and the matrix
 * from those to the canvas. A drag inside the box moves it; a drag from its bottom-right corner
 * turns and scales it about the pivot (the box' centre unless set).
 */
public class Transform {

    static final int MOVE = 1;
    static final int TURN = 2;

    final Matrix matrix = new Matrix();

    private final RectF bounds = new RectF();
    private PointF pivot;
    private int mode;
    private float lastX;
    private float lastY;

    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    /** The box in its own coordinates. */
    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds.set(bounds);
    }

    /** In the box' coordinates. */
    public void setPivot(float x, float y) {
        pivot = new PointF(x, y);
    }

    PointF getPivot() {
        return pivot == null ? null : new PointF(pivot.x, pivot.y);
    }

    void reset() {
        matrix.reset();
        bounds.setEmpty();
        pivot = null;
        mode = 0;
    }

    /** Ends the drag under way. */
    void cancel() {
        mode = 0;
    }

    /** The box on the canvas. */
    RectF getMappedBounds() {
        RectF mapped = new RectF();
        matrix.mapRect(mapped, bounds);
        return mapped;
    }

    /** The turn in degrees. */
    float getAngle() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return bounds.contains(point[0], point[1]);
    }

    /** Follows a drag at x, y (canvas); returns MOVE, TURN or 0 when the drag does neither. */
    int onTouch(int action, float x, float y, float radius) {
        if (action == MotionEvent.ACTION_DOWN) {
            float[] corner = {bounds.right, bounds.bottom};
            matrix.mapPoints(corner);
            mode = Math.hypot(x - corner[0], y - corner[1]) < radius ? TURN : contains(x, y) ? MOVE : 0;
        } else if (mode == MOVE) {
            matrix.postTranslate(x - lastX, y - lastY);
        } else if (mode == TURN) {
            float[] center = pivot != null ? new float[] {pivot.x, pivot.y}
                    : new float[] {bounds.centerX(), bounds.centerY()};
            matrix.mapPoints(center);
            double before = Math.hypot(lastX - center[0], lastY - center[1]);
            if (before > 0) {
                float scale = (float) (Math.hypot(x - center[0], y - center[1]) / before);
                matrix.postScale(scale, scale, center[0], center[1]);
                matrix.postRotate((float) Math.toDegrees(Math.atan2(y - center[1], x - center[0])
                        - Math.atan2(lastY - center[1], lastX - center[0])), center[0], center[1]);
            }
        }
        lastX = x;
        lastY = y;
        int result = mode;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mode = 0;
        }
        return result;
    }
}
