package com.raltaria.animator.videocreator.clipboard;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.raltaria.animator.videocreator.canvas.tools.TextTool;

/**
 * A copied text with its style and its place: the TextTool transform's matrix, box and pivot (null
 * for the box' centre).
 */
public class TextClipboardItem extends ClipboardItem {

    private final String text;
    private final Matrix matrix;
    private final RectF bounds;
    private final PointF pivot;
    private final int color;
    private final float opacity;
    private final float size;

    public TextClipboardItem(String text, Matrix matrix, RectF bounds, PointF pivot, int color, float opacity,
            float size) {
        this.text = text;
        this.matrix = new Matrix(matrix);
        this.bounds = new RectF(bounds);
        this.pivot = pivot;
        this.color = color;
        this.opacity = opacity;
        this.size = size;
    }

    @Override
    public int getType() {
        return TYPE_TEXT;
    }

    @Override
    public Object getData() {
        return text;
    }

    @Override
    protected void onReleased() {
    }

    /** Gives the tool the text's colour, opacity and size. */
    public void applyStyle(TextTool tool) {
        tool.setColor(color);
        tool.setOpacity(opacity);
        tool.setSize(size);
    }

    public String getText() {
        return text;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public RectF getBounds() {
        return bounds;
    }

    public PointF getPivot() {
        return pivot;
    }
}
