package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.tools.SelectionTool;

/**
 * The actions on what the active tool holds over the canvas (a selection, a text, an image):
 * done puts it down; delete, for a selection, clears its pixels.
 */
public class TransformFloatingMenu extends ToolButtonsLayout {

    private final View doneButton;
    private final View deleteButton;

    public TransformFloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bg_floating_menu);
        doneButton = addButton(this, R.string.stage_transform_done);
        deleteButton = addButton(this, R.string.stage_transform_delete);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (null != toolManager) {
            deleteButton.setVisibility(toolManager.activeTool instanceof SelectionTool ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            toolManager.commitActiveTool();
        } else if (toolManager.activeTool instanceof SelectionTool) {
            ((SelectionTool) toolManager.activeTool).deleteSelection();
        }
    }
}
