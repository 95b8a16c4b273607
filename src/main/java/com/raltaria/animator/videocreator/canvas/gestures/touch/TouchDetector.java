package com.raltaria.animator.videocreator.canvas.gestures.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells taps among the touch events fed to it: one finger, up within the long-press timeout and
 * the touch slop of where it went down.
 */
public class TouchDetector {

    private final int touchSlop;
    private boolean tapping;
    private float downX;
    private float downY;

    public TouchDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** True for the UP that ends a tap. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapping = true;
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    tapping = false;
                }
                return false;
            case MotionEvent.ACTION_UP:
                return tapping && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout();
            default:
                tapping = false;
                return false;
        }
    }
}
