/*
 * Draws grey grid lines over its bounds, and every setter redraws it.
 */
package com.raltaria.animator.videocreator.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Grid lines over its bounds: horizontal ones hSpacing pixels apart, vertical ones vSpacing
 * apart, at an opacity.
 */
public class GridDrawable extends Drawable {

    private final Paint paint = new Paint();
    private float opacity = 0.5f;
    private int hSpacing = 50;
    private int vSpacing = 50;

    public GridDrawable(Context context) {
        paint.setColor(Color.GRAY);
        // Lines are one density-independent pixel wide.
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    /** 0 to 1. */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        invalidateSelf();
    }

    public void setHorizontalSpacing(int spacing) {
        hSpacing = spacing;
        invalidateSelf();
    }

    public void setVerticalSpacing(int spacing) {
        vSpacing = spacing;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The alpha comes from opacity each draw, so 0.5 gives 128.
        paint.setAlpha(Math.round(opacity * 255));
        // The first line falls one spacing in from the edge, so none lies on the border; bounds 0
        // to 120 with spacing 50 give lines at 50 and 100. A spacing of zero or less draws no
        // lines.
        for (int y = bounds.top + hSpacing; hSpacing > 0 && y < bounds.bottom; y += hSpacing) {
            canvas.drawLine(bounds.left, y, bounds.right, y, paint);
        }
        for (int x = bounds.left + vSpacing; vSpacing > 0 && x < bounds.right; x += vSpacing) {
            canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Maps 0 to 255 onto opacity, so 255 gives 1.
        opacity = alpha / 255f;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
