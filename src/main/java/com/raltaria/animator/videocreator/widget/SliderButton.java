/*
 * Runs a button and a drag slider on one touch stream. Until the finger moves past the touch slop,
 * events go to the button, so a tap clicks it. After that the gesture is a slide: the button gets
 * a cancel, and each move sets the value to the start value plus the distance moved in dp.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A button that shows a value (1 to 100) which a drag along it changes by one a dp: rightwards,
 * or upwards when the touch anchor is LinearLayout.VERTICAL. A tap clicks it.
 */
public class SliderButton extends AppCompatButton {

    interface Listener {
        void onValueChanged(float value);
    }

    Listener listener;

    private int touchAnchor = LinearLayout.HORIZONTAL;
    private float value;
    private float downPosition;
    private float downValue;
    private boolean sliding;

    public SliderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getTouchAnchor() {
        return touchAnchor;
    }

    public void setTouchAnchor(int touchAnchor) {
        this.touchAnchor = touchAnchor;
    }

    public void setValue(float value) {
        this.value = Math.max(1, Math.min(100, value));
        setText(String.valueOf(Math.round(this.value)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float density = getResources().getDisplayMetrics().density;
        // Raw screen coordinates divided by density give dp, unaffected by where the view sits. y
        // is negated so that an upward drag raises the value.
        float position = (LinearLayout.VERTICAL == touchAnchor ? -event.getRawY() : event.getRawX()) / density;
        int action = event.getActionMasked();
        if (MotionEvent.ACTION_DOWN == action) {
            downPosition = position;
            downValue = value;
            sliding = false;
        } else if (MotionEvent.ACTION_MOVE == action && isEnabled() && !sliding
                && Math.abs(position - downPosition) * density > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            sliding = true;
            // The button forgets the press, so lifting the finger makes no click
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!sliding) {
            return super.onTouchEvent(event);
        }
        if (MotionEvent.ACTION_MOVE == action && null != listener) {
            // Measured from the down event, not from the last move: start value 20 and 30 dp of
            // drag give 50, and setValue clamps the result to 1..100.
            setValue(downValue + position - downPosition);
            listener.onValueChanged(value);
        }
        // Consumes the rest of a slide, the lift included.
        return true;
    }
}
