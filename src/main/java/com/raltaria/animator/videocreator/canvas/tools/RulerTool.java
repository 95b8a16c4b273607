/*
 * Draws strokes into the active layer, or erases them, and keeps an optional ruler that strokes
 * snap to. On DOWN a touch either grabs a ruler handle, when rulers are shown and it lands within
 * the touch radius of one, or begins an edit through view.beginEdit and starts a path. Each later
 * event extends the path, restores the pixels under the whole path from the history's copy and
 * draws the full path again; UP records the edit, CANCEL puts the layer back. The ruler's centre,
 * angle and grabbed handle are shared by drawOverlay, hit testing and snapping.
 */
package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasView;

/**
 * The brush, or the eraser when the eraser is enabled: a finger draws a line of the tool's size in
 * its colour and opacity, or clears one at that opacity. With rulers enabled, lines run along the
 * ruler, a straight line through the ruler's centre; a drag from its centre handle moves it and
 * one from its end handle turns it.
 */
public class RulerTool extends TransformTool {

    public interface RulerListener {

        void onRulerMoved(int x, int y);

        void onRulerRotated(float angle);

        void onRulerTransformed(int width, int height, float angle);

        void onHandlePressed(int handle);

        void onHandleMoved(int handle, float value);

        void onHandleReleased(int handle);

        void onHandleRotated(int handle, float value);

        void onHandleScaled(int handle, float value);
    }

    /** Handles: the ruler's centre moves it, its end turns it. */
    private static final int HANDLE_CENTER = 1;
    /**
     * The end handle sits four touch radii from the centre along the ruler's direction.
     */
    private static final int HANDLE_END = 2;

    public boolean rulersEnabled;

    private RulerListener rulerListener;
    private boolean eraser;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap image;
    /**
     * -1 marks the ruler as not placed; placeRuler centres it on the first draw or hit test.
     */
    private float rulerX = -1;
    private float rulerY;
    /** In degrees. */
    private float rulerAngle;
    /**
     * 0 while drawing; chosen afresh at each DOWN.
     */
    private int handle;

    public RulerTool(CanvasView view) {
        super(view, 9, 8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        rulerPaint.setColor(Color.GRAY);
        rulerPaint.setStrokeWidth(2);
    }

    public void setEraserEnabled(boolean enabled) {
        eraser = enabled;
        view.toolManager.notifyToolModified(this);
    }

    public boolean isEraserEnabled() {
        return eraser;
    }

    public void setRulersEnabled(boolean enabled) {
        rulersEnabled = enabled;
        view.renderer.invalidate(null, false);
    }

    /** Puts the ruler back across the middle of the canvas, turned by angle degrees. */
    public void resetRuler(float angle) {
        // -1 makes placeRuler centre the ruler again on its next draw or hit test.
        rulerX = -1;
        rulerAngle = angle;
        view.renderer.invalidate(null, false);
    }

    public void setRulerListener(RulerListener listener) {
        rulerListener = listener;
    }

    @Override
    public void onTouch(int action, float x, float y, float pressure) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Handles can be grabbed only while rulers are shown; otherwise every DOWN draws.
            handle = rulersEnabled ? getHandle(x, y) : 0;
            if (handle != 0) {
                if (rulerListener != null) {
                    rulerListener.onHandlePressed(handle);
                }
            } else if ((image = view.beginEdit()) != null) {
                if (eraser) {
                    paint.setColor(Color.BLACK);
                    // DST_OUT removes the paint's alpha from the layer, so the colour does not
                    // matter: opacity 0.5 gives alpha 128, which removes about half of each
                    // pixel's alpha.
                    paint.setAlpha(Math.round(getOpacity() * 255));
                } else {
                    applyColor(paint);
                }
                paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) : null);
                // The width is set from the DOWN pressure for the whole line, e.g. size 20 at
                // pressure 0.5 gives 10 pixels.
                paint.setStrokeWidth(getSize() * pressure);
                path.reset();
                float[] point = alongRuler(x, y);
                path.moveTo(point[0], point[1]);
            }
        }
        // moveRuler also runs for the DOWN itself, so grabbing the centre puts the ruler's centre
        // right under the finger.
        if (handle != 0) {
            moveRuler(action, x, y);
        } else if (image != null) {
            if (action == MotionEvent.ACTION_CANCEL) {
                // Null restores the whole image as it was at beginEdit.
                view.history.restore(null);
                view.renderer.invalidate(null, true);
                image = null;
                return;
            }
            float[] point = alongRuler(x, y);
            path.lineTo(point[0], point[1]);
            // The whole line is drawn again over the pixels from before it, so that its parts
            // never overlap at partial opacity.
            RectF lineBounds = new RectF();
            path.computeBounds(lineBounds, true);
            // computeBounds covers only the path's points, so the stroke's half width plus two
            // pixels is added: a 10-pixel stroke grows the bounds by 7 on each side.
            lineBounds.inset(-paint.getStrokeWidth() / 2 - 2, -paint.getStrokeWidth() / 2 - 2);
            Rect bounds = new Rect();
            lineBounds.roundOut(bounds);
            // A line lying wholly off the canvas draws nothing for this event.
            if (!bounds.intersect(0, 0, image.getWidth(), image.getHeight())) {
                return;
            }
            view.history.restore(bounds);
            new Canvas(image).drawPath(path, paint);
            view.renderer.invalidate(bounds, true);
            if (action == MotionEvent.ACTION_UP) {
                // The bounds span the whole path, so the step records every pixel the line
                // touched.
                view.endEdit(bounds);
                image = null;
            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        if (!rulersEnabled) {
            return;
        }
        placeRuler();
        float radius = view.getTouchRadius();
        double angle = Math.toRadians(rulerAngle);
        // Width plus height is longer than the diagonal, so from any centre on the canvas the line
        // reaches past the edges both ways.
        float length = canvas.getWidth() + canvas.getHeight();
        float dx = (float) Math.cos(angle);
        float dy = (float) Math.sin(angle);
        canvas.drawLine(rulerX - dx * length, rulerY - dy * length, rulerX + dx * length, rulerY + dy * length,
                rulerPaint);
        canvas.drawCircle(rulerX, rulerY, radius, rulerPaint);
        canvas.drawCircle(rulerX + dx * radius * 4, rulerY + dy * radius * 4, radius, rulerPaint);
    }

    /** The ruler starts across the middle of the canvas. */
    private void placeRuler() {
        if (rulerX < 0) {
            Bitmap background = view.getBackgroundImage();
            rulerX = background.getWidth() / 2f;
            rulerY = background.getHeight() / 2f;
        }
    }

    private int getHandle(float x, float y) {
        placeRuler();
        float radius = view.getTouchRadius();
        double angle = Math.toRadians(rulerAngle);
        // The centre is tested first, so it wins where the two handles overlap.
        if (Math.hypot(x - rulerX, y - rulerY) < radius) {
            return HANDLE_CENTER;
        }
        return Math.hypot(x - rulerX - Math.cos(angle) * radius * 4, y - rulerY - Math.sin(angle) * radius * 4)
                < radius ? HANDLE_END : 0;
    }

    private void moveRuler(int action, float x, float y) {
        if (handle == HANDLE_CENTER) {
            rulerX = x;
            rulerY = y;
        } else {
            // The angle runs from the centre to the finger; atan2 gives -180 to 180 degrees.
            rulerAngle = (float) Math.toDegrees(Math.atan2(y - rulerY, x - rulerX));
        }
        if (rulerListener != null) {
            if (handle == HANDLE_CENTER) {
                rulerListener.onRulerMoved(Math.round(x), Math.round(y));
            } else {
                rulerListener.onRulerRotated(rulerAngle);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                rulerListener.onHandleReleased(handle);
            }
        }
        view.renderer.invalidate(null, false);
    }

    /** The point of the ruler nearest x, y, or x, y without rulers. */
    private float[] alongRuler(float x, float y) {
        if (!rulersEnabled) {
            return new float[] {x, y};
        }
        double angle = Math.toRadians(rulerAngle);
        float dx = (float) Math.cos(angle);
        float dy = (float) Math.sin(angle);
        // Projects the point onto the ruler's unit direction: with the centre at (100, 100), angle
        // 0 and the finger at (150, 130), distance is 50 and the point is (150, 100).
        float distance = (x - rulerX) * dx + (y - rulerY) * dy;
        return new float[] {rulerX + distance * dx, rulerY + distance * dy};
    }
}
