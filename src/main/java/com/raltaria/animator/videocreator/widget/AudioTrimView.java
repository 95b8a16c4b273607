/*
 * Holds a trim range over a sample counted in frames, keeping 0 <= left <= right <= frameCount.
 * setFrameCount resets the range to the whole sample. A touch moves one handle, chosen on the down
 * event and kept for the whole gesture, and onDraw scales frames to pixels to paint the selection
 * and both handles.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * The sample as a bar with two handles around the part to keep. Handle positions count the
 * sample's frames; a touch moves the nearer handle to it.
 */
public class AudioTrimView extends View {

    private final Paint paint = new Paint();
    private final float handleWidth;
    private long frameCount;
    private long leftHandle;
    private long rightHandle;
    private boolean draggingLeft;

    public AudioTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 4 * getResources().getDisplayMetrics().density;
    }

    /** Sets the sample's length; the handles go to its ends. */
    public void setFrameCount(long frames) {
        frameCount = Math.max(0, frames);
        leftHandle = 0;
        rightHandle = frameCount;
        invalidate();
    }

    public long getLeftHandlePosition() {
        return leftHandle;
    }

    public long getRightHandlePosition() {
        return rightHandle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch x is clamped to the view and scaled to frames: width 500, 1000 frames and x
        // 125 give frame 250.
        long position = Math.round(Math.max(0, Math.min(1, event.getX() / getWidth())) * frameCount);
        if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
            // Picks the handle on the finger's side of the range's midpoint: handles at 200 and
            // 800 give 500, so frame 250 drags the left one.
            draggingLeft = position < (leftHandle + rightHandle) / 2;
        }
        if (draggingLeft) {
            // Each handle stops at the other, so the range can shrink to nothing but never invert.
            leftHandle = Math.min(position, rightHandle);
        } else {
            rightHandle = Math.max(position, leftHandle);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no frames the scale is 0 and everything draws at x 0.
        float scale = 0 == frameCount ? 0 : (float) getWidth() / frameCount;
        float left = leftHandle * scale;
        float right = rightHandle * scale;
        paint.setColor(ContextCompat.getColor(getContext(), R.color.audio_trim_selection));
        canvas.drawRect(left, 0, right, getHeight(), paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.audio_trim_handle));
        // Each handle is drawn inward from its edge, inside the selection.
        canvas.drawRect(left, 0, left + handleWidth, getHeight(), paint);
        canvas.drawRect(right - handleWidth, 0, right, getHeight(), paint);
    }
}
