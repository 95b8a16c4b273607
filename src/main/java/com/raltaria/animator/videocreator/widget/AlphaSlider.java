/*
 * Draws and edits an opacity between 0 and 1 for one colour. The setters store the orientation,
 * colour and value and invalidate; onDraw paints a gradient track inside the padding and a ring at
 * the value. A touch turns the finger's place along the track into a value, clamps it through
 * setValue and then reports it, so only drags reach the listener, never calls to setValue.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A slider of opacity, 0 to 1, along x or (upwards) along y as its orientation says
 * (LinearLayout.HORIZONTAL or VERTICAL): the track fades from clear to the colour, a ring marks
 * the value.
 */
public class AlphaSlider extends View {

    public interface Listener {
        void onAlphaChanged(float alpha);
    }

    private final Paint trackPaint = new Paint();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int orientation = LinearLayout.HORIZONTAL;
    private int color = Color.BLACK;
    private float value = 1;
    private Listener listener;

    public AlphaSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.DKGRAY);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setValue(float value) {
        // Clamped to 0..1, so a drag past either end of the track gives exactly 0 or 1.
        this.value = Math.max(0, Math.min(1, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean vertical = LinearLayout.VERTICAL == orientation;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The colour's own alpha is dropped: 0x80FF0000 becomes 0xFFFF0000 at the full end and
        // 0x00FF0000 at the clear end, so the track always spans the whole range.
        int opaque = color | 0xff000000;
        trackPaint.setShader(new LinearGradient(left, bottom, vertical ? left : right, vertical ? top : bottom,
                opaque & 0xffffff, opaque, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, trackPaint);
        float x = vertical ? (left + right) / 2 : left + value * (right - left);
        float y = vertical ? bottom - value * (bottom - top) : (top + bottom) / 2;
        // Half the track's shorter side less the stroke width, so the whole ring stays inside the
        // track.
        canvas.drawCircle(x, y, (Math.min(right - left, bottom - top) - ringPaint.getStrokeWidth()) / 2, ringPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false while disabled leaves the gesture to other views.
            return false;
        }
        if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
            // Keeps a scrolling parent from taking over the drag once it has started.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (LinearLayout.VERTICAL == orientation) {
            // Measured up from the bottom inner edge: with height 200, padding 10 and y 55, the
            // value is (190 - 55) / 180 = 0.75.
            setValue((getHeight() - getPaddingBottom() - event.getY())
                    / (getHeight() - getPaddingTop() - getPaddingBottom()));
        } else {
            setValue((event.getX() - getPaddingLeft()) / (getWidth() - getPaddingLeft() - getPaddingRight()));
        }
        if (null != listener) {
            listener.onAlphaChanged(value);
        }
        return true;
    }
}
