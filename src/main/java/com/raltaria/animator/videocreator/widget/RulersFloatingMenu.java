package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.tools.RulerTool;

/**
 * The actions on the brush's ruler: put it back across the middle of the canvas, level or
 * upright.
 */
public class RulersFloatingMenu extends ToolButtonsLayout {

    private final View uprightButton;

    public RulersFloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bg_floating_menu);
        addButton(this, R.string.stage_ruler_level);
        uprightButton = addButton(this, R.string.stage_ruler_upright);
    }

    @Override
    public void onClick(View v) {
        ((RulerTool) toolManager.getTool(9)).resetRuler(v == uprightButton ? 90 : 0);
    }
}
