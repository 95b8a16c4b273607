/*
 * Base for a strip of text buttons that act on a CanvasToolManager: subclasses create their
 * buttons with addButton, which sizes each one and sends its clicks to the subclass's onClick.
 * setEnabled walks the whole child tree, so buttons inside nested groups follow the strip's state.
 * toolManager is null until setToolManager runs, so subclass code must not use it before then.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.CanvasToolManager;
import com.raltaria.animator.videocreator.util.ViewUtil;

/**
 * A strip of buttons over the stage that acts on the canvas' tools. Its buttons' clicks come to
 * onClick; disabling the strip disables them all.
 */
public abstract class ToolButtonsLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Package-private so subclasses in this package can read it directly.
     */
    CanvasToolManager toolManager;
    final int buttonSize;

    ToolButtonsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A pixel size read once from a dimension resource, used both as the button height and as
        // its minimum width.
        buttonSize = getResources().getDimensionPixelSize(R.dimen.stage_menu_button_size);
    }

    public void setToolManager(CanvasToolManager toolManager) {
        this.toolManager = toolManager;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super only changes this view's own flag, so the children are updated separately.
        setChildrenEnabled(this, enabled);
    }

    /**
     * Recurses into nested groups and passes only leaf views to ViewUtil, so the groups' own
     * enabled flags are left unchanged.
     */
    private static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            } else {
                ViewUtil.setEnabled(child, enabled);
            }
        }
    }

    /** Adds to group a button with a word on it. */
    Button addButton(ViewGroup group, int textRes) {
        // The borderless style is passed as the default style attribute, with no XML attributes.
        Button button = new Button(getContext(), null, R.attr.borderlessButtonStyle);
        button.setText(textRes);
        // A short word still gets a button at least buttonSize wide, and a longer word makes the
        // button wider.
        button.setMinWidth(buttonSize);
        button.setOnClickListener(this);
        // The width wraps the text and the height is fixed at buttonSize.
        group.addView(button, LayoutParams.WRAP_CONTENT, buttonSize);
        return button;
    }
}
