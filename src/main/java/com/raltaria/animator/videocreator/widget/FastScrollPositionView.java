package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows, while the scrubber is dragged, the centred frame's 1-based number out of the count:
 * "042" then "/120", both padded to digitCount digits.
 */
public class FastScrollPositionView extends LinearLayout {

    /** The project's fps, which the stage sets with the count. */
    public int fps = 12;
    /** The digits of the frame count: 120 frames give 3. */
    public int digitCount = 1;
    public final TextView positionText;
    public final TextView totalText;

    public FastScrollPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(positionText = new TextView(context));
        addView(totalText = new TextView(context));
    }

    /** number with leading zeros up to digits digits (at least 1). */
    public static String padNumber(int number, int digits) {
        return String.format(Locale.US, "%0" + Math.max(1, digits) + "d", number);
    }

    public void setNumber(TextView view, int number) {
        view.setText(padNumber(number, digitCount));
    }

    public void setCurrentFrame(int frame) {
        setNumber(positionText, frame);
    }
}
