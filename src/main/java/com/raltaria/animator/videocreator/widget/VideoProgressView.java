package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A message over a progress bar (0 to 100) that covers the screen while a job runs. The layout
 * hides it; show() brings it up.
 */
public class VideoProgressView extends LinearLayout {

    private final TextView message;
    private final ProgressBar progressBar;

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        message = new TextView(context);
        addView(message);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setProgressMessage(int resId) {
        message.setText(resId);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
