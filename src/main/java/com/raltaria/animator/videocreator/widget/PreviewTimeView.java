package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows, while the timeline is scrubbed, the time the frames up to the centred one last ("0:05.00")
 * over its 1-based number padded to digitCount digits ("042").
 */
public class PreviewTimeView extends LinearLayout {

    public int fps = 12;
    /** The digits of the frame count: 120 frames give 3. */
    public int digitCount = 1;
    public final TextView timeText;
    public final TextView framesText;

    public PreviewTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addView(timeText = new TextView(context));
        addView(framesText = new TextView(context));
    }

    /** How long frames frames last at fps: minutes, seconds and hundredths. */
    public CharSequence formatTime(int frames) {
        int hundredths = frames * 100 / fps;
        return String.format(Locale.US, "%d:%02d.%02d", hundredths / 6000, hundredths / 100 % 60, hundredths % 100);
    }

    public CharSequence formatFrames(int frames) {
        return FastScrollPositionView.padNumber(frames, digitCount);
    }

    public void setCurrentFrame(int frame) {
        timeText.setText(formatTime(frame));
        framesText.setText(formatFrames(frame));
    }
}
