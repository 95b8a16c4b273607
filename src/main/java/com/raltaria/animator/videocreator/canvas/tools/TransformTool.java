package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Color;
import android.graphics.Paint;

import com.raltaria.animator.videocreator.canvas.CanvasView;

/**
 * A tool that draws in a colour at an opacity and a size (the brush's line width, the text's
 * size), which the tools state keeps.
 */
public abstract class TransformTool extends CanvasTool {

    private int color = Color.BLACK;
    private float opacity = 1;
    private float size;

    TransformTool(CanvasView view, int toolId, float size) {
        super(view, toolId);
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        onStyleChanged();
    }

    /** 0 to 1. */
    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        onStyleChanged();
    }

    /** In canvas pixels. */
    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
        onStyleChanged();
    }

    void onStyleChanged() {
        view.toolManager.notifyToolModified(this);
        view.renderer.invalidate(null, false);
    }

    /** The colour at the tool's opacity. */
    void applyColor(Paint paint) {
        paint.setColor(color);
        paint.setAlpha(Math.round(opacity * Color.alpha(color)));
    }
}
