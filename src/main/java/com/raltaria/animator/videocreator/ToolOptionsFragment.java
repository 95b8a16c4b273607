/*
 * Opens over the stage with two seek bars that mirror the active tool's size and opacity, and
 * writes back to the tool only the moves the user makes. When the active tool is not a
 * TransformTool, both bars are disabled and no seek listener is set, so the tool field stays null
 * and is never read.
 */
package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.tools.CanvasTool;
import com.raltaria.animator.videocreator.canvas.tools.TransformTool;

/**
 * The active tool's size and opacity, when it has them. A tap beside the panel closes it.
 */
public class ToolOptionsFragment extends StageFragment implements SeekBar.OnSeekBarChangeListener {

    private TransformTool tool;
    private SeekBar size, opacity;
    private TextView sizeText, opacityText;

    public static ToolOptionsFragment newInstance() {
        return new ToolOptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tool_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnClickListener(closeListener);
        size = (SeekBar) view.findViewById(R.id.size);
        opacity = (SeekBar) view.findViewById(R.id.opacity);
        sizeText = (TextView) view.findViewById(R.id.sizeText);
        opacityText = (TextView) view.findViewById(R.id.opacityText);
        CanvasTool active = getCanvasView().getToolManager().activeTool;
        if (!(active instanceof TransformTool)) {
            size.setEnabled(false);
            opacity.setEnabled(false);
            return;
        }
        tool = (TransformTool) active;
        // size runs from 1 px
        size.setProgress(Math.round(tool.getSize()) - 1);
        // Opacity 0 to 1 maps to progress 0 to 100, so 0.5 gives 50.
        opacity.setProgress(Math.round(tool.getOpacity() * 100));
        // Called by hand with fromUser false to fill both labels from the loaded values. The
        // listeners are set only after this, so loading never writes back to the tool.
        onProgressChanged(size, size.getProgress(), false);
        size.setOnSeekBarChangeListener(this);
        opacity.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both labels and both tool values are refreshed whichever bar moved. A size of 8 sits at
        // progress 7 and reads as 8.
        sizeText.setText(getString(R.string.setting_size, size.getProgress() + 1));
        opacityText.setText(getString(R.string.setting_opacity, opacity.getProgress()));
        if (fromUser) {
            tool.setSize(size.getProgress() + 1);
            tool.setOpacity(opacity.getProgress() / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
