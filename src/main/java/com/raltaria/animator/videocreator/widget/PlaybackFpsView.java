/*
 * Keeps the target and current frame rates and rebuilds the label from both whenever either one
 * changes.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;

/** Shows the frame rate playback reaches against the project's: "11 / 12 fps". */
public class PlaybackFpsView extends TextView {

    private int targetFps;
    private int currentFps;

    public PlaybackFpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetFps(int fps) {
        targetFps = fps;
        // Re-renders with the stored current rate, so the label shows the new target at once.
        setCurrentFps(currentFps);
    }

    public void setCurrentFps(int fps) {
        currentFps = fps;
        setText(getResources().getString(R.string.playback_fps, currentFps, targetFps));
    }
}
