package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Bitmap;

import com.raltaria.animator.videocreator.canvas.CanvasView;

/**
 * A tap picks the colour shown there (the background and the layers), reactivates the tool that
 * was active before (the brush if none) and reports the colour to colorListener.
 */
public class EyedropperTool extends CanvasTool {

    public interface Listener {

        void onColorPicked(int color);
    }

    public Listener colorListener;
    /** Set by the tool manager when it activates this tool. */
    public CanvasTool returnTool;

    public EyedropperTool(CanvasView view) {
        super(view, 6);
    }

    @Override
    public void onTap(float x, float y) {
        Bitmap shown = view.renderer.layerBitmap;
        if (shown == null || x < 0 || y < 0 || x >= shown.getWidth() || y >= shown.getHeight()) {
            return;
        }
        int color = shown.getPixel((int) x, (int) y);
        view.toolManager.selectTool(returnTool != null ? returnTool.toolId : 9);
        Listener listener = colorListener;
        if (listener != null) {
            listener.onColorPicked(color);
        }
    }
}
