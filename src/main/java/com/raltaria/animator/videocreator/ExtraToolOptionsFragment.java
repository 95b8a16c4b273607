/*
 * Shows the eraser switch for the active canvas tool and writes its state straight into that tool.
 * The switch is enabled only when the active tool is a RulerTool; for any other tool it stays
 * disabled.
 */
package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.tools.CanvasTool;
import com.raltaria.animator.videocreator.canvas.tools.RulerTool;

/**
 * The active tool's other settings: the brush's eraser. A tap beside the panel closes it.
 */
public class ExtraToolOptionsFragment extends StageFragment {

    public static ExtraToolOptionsFragment newInstance() {
        return new ExtraToolOptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extra_tool_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A tap on the panel's root view closes the panel.
        view.setOnClickListener(closeListener);
        SwitchCompat eraser = (SwitchCompat) view.findViewById(R.id.eraser);
        CanvasTool active = getCanvasView().getToolManager().activeTool;
        // Any other tool returns here, so no change listener is attached.
        if (!(active instanceof RulerTool)) {
            eraser.setEnabled(false);
            return;
        }
        final RulerTool brush = (RulerTool) active;
        // The switch takes the tool's state before the listener is set, so this does not call back
        // into setEraserEnabled.
        eraser.setChecked(brush.isEraserEnabled());
        eraser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                brush.setEraserEnabled(isChecked);
            }
        });
    }
}
