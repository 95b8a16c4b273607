/*
 * Mirrors the tool manager's active tool in its buttons and writes the user's changes back to it.
 * syncTools reads the tool's id, eraser flag, colour, size and opacity into the buttons. It runs
 * when the manager is set, when the menu is enabled, and from the manager's activated and modified
 * callbacks. The size button and opacity slider write back into the active tool. A click toggles
 * the sub-menu, picks a tool from it, or passes a button number to the listener. setToolManager
 * must come first, since all these paths read toolManager.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.CanvasToolManager;
import com.raltaria.animator.videocreator.canvas.tools.CanvasTool;
import com.raltaria.animator.videocreator.canvas.tools.RulerTool;
import com.raltaria.animator.videocreator.canvas.tools.TransformTool;
import com.raltaria.animator.videocreator.util.ViewUtil;

/**
 * The stage's tools menu, laid along its orientation: the active tool's button, which opens the
 * tools sub-menu (brush, eraser, selection, text); the brush button (colour); the size
 * button, which a drag changes (tool options); the opacity slider; the extra options button. The
 * last three act on the active colour tool only.
 */
public class StageToolsMenu extends ToolButtonsLayout
        implements CanvasToolManager.ToolListener, SliderButton.Listener, AlphaSlider.Listener {

    public interface OnStageToolsListener {

        /** button: 1 colour, 3 tool options, 4 extra tool options. */
        void onToolButtonClick(int button);
    }

    /**
     * The sub-menu's tool ids: brush and eraser are both tool 9. The eyedropper, which the colour
     * picker starts, only names the tool button.
     */
    private static final int[] TOOL_IDS = {9, 9, 7, 10, 6};
    private static final int[] TOOL_NAMES = {R.string.stage_tool_brush, R.string.stage_tool_eraser,
            R.string.stage_tool_selection, R.string.stage_tool_text, R.string.stage_tool_eyedropper};

    private final Button toolButton;
    private final LinearLayout subMenu;
    private final BrushButton brushButton;
    private final SliderButton sizeButton;
    private final AlphaSlider opacitySlider;
    private final Button extraButton;
    private OnStageToolsListener listener;

    public StageToolsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are added in this order, which sets their order along the orientation: tool
        // button, sub-menu, brush, size, opacity, extra.
        toolButton = addButton(this, R.string.stage_tool_brush);
        subMenu = new LinearLayout(context);
        subMenu.setOrientation(getOrientation());
        subMenu.setVisibility(GONE);
        addView(subMenu);
        // Stops before the last name, so the sub-menu has four buttons and no eyedropper; each
        // button's child index matches its index in TOOL_IDS.
        for (int i = 0; i < TOOL_NAMES.length - 1; i++) {
            addButton(subMenu, TOOL_NAMES[i]);
        }
        brushButton = new BrushButton(context, null);
        brushButton.setOnClickListener(this);
        addView(brushButton, buttonSize, buttonSize);
        sizeButton = new SliderButton(context, null);
        // The size button and the opacity slider drag along the menu's own orientation.
        sizeButton.setTouchAnchor(getOrientation());
        sizeButton.setOnClickListener(this);
        sizeButton.listener = this;
        addView(sizeButton, buttonSize, buttonSize);
        opacitySlider = new AlphaSlider(context, null);
        opacitySlider.setOrientation(getOrientation());
        opacitySlider.setListener(this);
        int padding = buttonSize / 8;
        opacitySlider.setPadding(padding, padding, padding, padding);
        boolean vertical = VERTICAL == getOrientation();
        // The slider is two buttons long along the orientation and one button across.
        addView(opacitySlider, vertical ? buttonSize : 2 * buttonSize, vertical ? 2 * buttonSize : buttonSize);
        extraButton = addButton(this, R.string.stage_tool_extra);
    }

    /** The menu follows the manager's tools from now on. */
    @Override
    public void setToolManager(CanvasToolManager toolManager) {
        super.setToolManager(toolManager);
        // Registers before the first sync, so later activations and changes resync the menu too.
        toolManager.addToolListener(this);
        syncTools(false);
    }

    public void setOnStageToolsListener(OnStageToolsListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Recomputes the colour controls' enabled state, which syncTools derives from isEnabled().
        if (enabled && null != toolManager) {
            syncTools(false);
        }
    }

    public void closeSubMenus() {
        subMenu.setVisibility(GONE);
    }

    public void syncTools() {
        syncTools(true);
    }

    /** Shows the active tool and its colour, size and opacity; animate fades the tool's name in. */
    public void syncTools(boolean animate) {
        CanvasTool tool = toolManager.activeTool;
        boolean eraser = tool instanceof RulerTool && ((RulerTool) tool).isEraserEnabled();
        int name = R.string.stage_tool_image;
        for (int i = 0; i < TOOL_IDS.length; i++) {
            // A brush id matches index 1 only with the eraser on and index 0 only with it off; all
            // other ids match only with it off. Tool 9 with the eraser gives the eraser name, tool
            // 6 gives the eyedropper name, and an unlisted id keeps the image name.
            if (TOOL_IDS[i] == tool.toolId && (1 == i) == eraser) {
                name = TOOL_NAMES[i];
            }
        }
        toolButton.setText(name);
        if (animate) {
            toolButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        }
        boolean colorTool = tool instanceof TransformTool;
        // For other tools the colour controls keep their last values but are dimmed and disabled
        // below.
        if (colorTool) {
            TransformTool colorToolState = (TransformTool) tool;
            brushButton.setBrush(colorToolState.getColor(), colorToolState.getOpacity(), colorToolState.getSize());
            sizeButton.setValue(colorToolState.getSize());
            opacitySlider.setColor(colorToolState.getColor());
            opacitySlider.setValue(colorToolState.getOpacity());
        }
        for (View view : new View[] {brushButton, sizeButton, opacitySlider, extraButton}) {
            ViewUtil.setEnabled(view, colorTool && isEnabled());
        }
    }

    @Override
    public void onToolActivated(CanvasTool tool) {
        syncTools(false);
    }

    @Override
    public void onToolModified(CanvasTool tool) {
        syncTools(false);
    }

    /**
     * These casts hold because syncTools enables the size button and the slider only while the
     * active tool is a TransformTool; when disabled, neither reports a value.
     */
    @Override
    public void onValueChanged(float value) {
        ((TransformTool) toolManager.activeTool).setSize(value);
    }

    @Override
    public void onAlphaChanged(float alpha) {
        ((TransformTool) toolManager.activeTool).setOpacity(alpha);
    }

    @Override
    public void onClick(View v) {
        if (v == toolButton) {
            // Toggles the sub-menu between shown and GONE.
            subMenu.setVisibility(VISIBLE == subMenu.getVisibility() ? GONE : VISIBLE);
        } else if (v == brushButton) {
            listener.onToolButtonClick(1);
        } else if (v == sizeButton) {
            listener.onToolButtonClick(3);
        } else if (v == extraButton) {
            listener.onToolButtonClick(4);
        } else {
            // A click not matched above is taken as a sub-menu button. Its index selects the tool:
            // index 1 selects tool 9 with its eraser on, and index 0 selects it with the eraser
            // off.
            int index = subMenu.indexOfChild(v);
            CanvasTool tool = toolManager.selectTool(TOOL_IDS[index]);
            if (tool instanceof RulerTool) {
                ((RulerTool) tool).setEraserEnabled(1 == index);
            }
            // Choosing a tool also closes the sub-menu.
            closeSubMenus();
        }
    }
}
