package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A button that shows the brush: a dot in its colour and opacity, as wide as its size in pixels
 * as far as the button has room, placed by the gravity.
 */
public class BrushButton extends AppCompatButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float size;

    public BrushButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** opacity: 0 to 1. */
    public void setBrush(int color, float opacity, float size) {
        paint.setColor(color);
        paint.setAlpha(Math.round(opacity * Color.alpha(color)));
        this.size = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect room = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        int diameter = Math.max(2, Math.min(Math.round(size), Math.min(room.width(), room.height())));
        Rect dot = new Rect();
        Gravity.apply(getGravity(), diameter, diameter, room, dot);
        canvas.drawOval(new RectF(dot), paint);
    }
}
