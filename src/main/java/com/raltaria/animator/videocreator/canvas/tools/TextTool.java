/*
 * Keeps one floating text over the canvas until it is drawn into the layer. TransformTool supplies
 * its colour, opacity and size, and a Transform holds its box and matrix. refresh lays the text
 * out with TextLayout around the box' centre and writes the measured box back into the transform.
 * Touches reach the transform only while hasText is set, and listeners hear of moves, turns,
 * showing and hiding. commit draws the text through the matrix into the bitmap from
 * view.beginEdit, passes the covered area to view.endEdit, then clears hasText and shown.
 */
package com.raltaria.animator.videocreator.canvas.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.clipboard.ClipboardItem;
import com.raltaria.animator.videocreator.clipboard.TextClipboardItem;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Places a text over the canvas. A tap asks the listeners for a new text at the tapped point, a
 * tap on the text asks for its edit, and a tap beside it commits it: draws it into the layer.
 * The text can be dragged, turned and scaled (see Transform); its size is the tool's size.
 */
public class TextTool extends TransformTool {

    /**
     * onTextMoved gets the rounded top-left of the box as mapped onto the canvas, and the resize
     * and rotate calls come only during a turn drag.
     */
    public interface Listener {

        void onInsertTextRequested(int x, int y);

        void onEditTextRequested(String currentText);

        void onTextToolShown();

        void onTextToolHidden();

        void onTextMoved(int x, int y);

        void onTextResized(int width, int height);

        void onTextRotated(float angle);
    }

    /** The text's box in the transform's coordinates, and its lines laid out in it. */
    public static class TextLayout {

        /** Empty, or not fixed: measured from the text, around the transform box' centre. */
        public final RectF bounds = new RectF();

        private boolean fixedWidth;
        private boolean fixedHeight;
        /**
         * Null until the first layout, and draw returns false while it is.
         */
        private StaticLayout lines;

        /** Fixed width wraps the text at the bounds' width; fixed height keeps their height. */
        public void setBounds(RectF bounds, boolean fixedWidth, boolean fixedHeight) {
            this.bounds.set(bounds);
            this.fixedWidth = fixedWidth;
            this.fixedHeight = fixedHeight;
        }

        void layout(String text, TextPaint paint, RectF box) {
            boolean keepWidth = fixedWidth && bounds.width() > 0;
            boolean keepHeight = fixedHeight && bounds.height() > 0;
            float width = keepWidth ? bounds.width() : (float) Math.ceil(Layout.getDesiredWidth(text, paint));
            // Empty text measures 0 wide, so the wrap width never drops below 1 pixel.
            lines = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, (int) width)).build();
            // When both sizes are kept, the bounds stay as set, and the lines are drawn from their
            // top-left even if they run past the bottom.
            if (!keepWidth || !keepHeight) {
                float height = keepHeight ? bounds.height() : lines.getHeight();
                bounds.set(box.centerX() - width / 2, box.centerY() - height / 2, box.centerX() + width / 2,
                        box.centerY() + height / 2);
            }
        }
    }

    public final Collection<Listener> listeners = new CopyOnWriteArraySet<>();
    public final Transform transform = new Transform();
    public final TextLayout layout = new TextLayout();
    public final CanvasRenderer renderer;
    public boolean hasText;
    /** The text must be laid out again (its text or size changed); refresh does it. */
    public boolean isDirty;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint();
    private String text = "";
    /**
     * Makes onTextToolShown fire once per showing, and commit clears it.
     */
    private boolean shown;

    public TextTool(CanvasView view) {
        // Tool id 10 and a starting text size of 64 canvas pixels.
        super(view, 10, 64);
        renderer = view.renderer;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLUE);
    }

    public void setText(String text) {
        this.text = text;
        isDirty = true;
        refresh();
    }

    /** Lays the text out again if dirty, and shows it. */
    public void refresh() {
        if (isDirty) {
            paint.setTextSize(getSize());
            // The layout is centred on the transform's current box, so re-laying out after an edit
            // or a size change keeps the text centred where it was.
            layout.layout(text, paint, transform.getBounds());
            transform.setBounds(layout.bounds);
            isDirty = false;
        }
        if (hasText && !shown) {
            shown = true;
            for (Listener listener : listeners) {
                listener.onTextToolShown();
            }
        }
        // Redraws even when nothing was laid out again.
        renderer.invalidate(null, false);
    }

    public void cancelPendingEdit() {
        transform.cancel();
    }

    public void resetTransform() {
        transform.reset();
    }

    @Override
    void onStyleChanged() {
        super.onStyleChanged();
        // Colour and opacity changes also lay the text out again, not just size changes.
        isDirty = true;
        refresh();
    }

    @Override
    public void onTouch(int action, float x, float y, float pressure) {
        // Without text every touch yields mode 0. The mode is still returned on the up event that
        // ends a drag.
        int mode = hasText ? transform.onTouch(action, x, y, view.getTouchRadius()) : 0;
        RectF box = transform.getMappedBounds();
        for (Listener listener : listeners) {
            if (mode == Transform.MOVE) {
                listener.onTextMoved(Math.round(box.left), Math.round(box.top));
            } else if (mode == Transform.TURN) {
                // The mapped box is the upright bounding box of the turned box, so a 100 by 40 box
                // turned 90 degrees reports 40 by 100.
                listener.onTextResized(Math.round(box.width()), Math.round(box.height()));
                listener.onTextRotated(transform.getAngle());
            }
        }
        if (mode != 0) {
            renderer.invalidate(null, false);
        }
    }

    @Override
    public void onTap(float x, float y) {
        // A tap outside the box commits; a tap inside it, or any tap with no text, falls through
        // to the listeners.
        if (hasText && !transform.contains(x, y)) {
            commit();
            return;
        }
        for (Listener listener : listeners) {
            if (hasText) {
                listener.onEditTextRequested(text);
            } else {
                listener.onInsertTextRequested(Math.round(x), Math.round(y));
            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        if (hasText && draw(canvas)) {
            canvas.save();
            canvas.concat(transform.matrix);
            // The outline is drawn in the box' own coordinates through the matrix, so it turns and
            // scales with the text.
            canvas.drawRect(transform.getBounds(), outlinePaint);
            canvas.restore();
        }
    }

    @Override
    public void commit() {
        if (!hasText) {
            return;
        }
        // With no bitmap nothing is drawn, yet the text is still cleared below.
        Bitmap image = view.beginEdit();
        if (image != null && draw(new Canvas(image))) {
            Rect bounds = new Rect();
            transform.getMappedBounds().roundOut(bounds);
            // For example, mapped bounds (10.2, 5.7, 50.1, 30.0) round out to (10, 5, 51, 30) and
            // grow 2 pixels on each side to (8, 3, 53, 32).
            bounds.inset(-2, -2);
            view.endEdit(bounds);
        }
        hasText = false;
        shown = false;
        for (Listener listener : listeners) {
            listener.onTextToolHidden();
        }
        renderer.invalidate(null, false);
    }

    @Override
    public ClipboardItem copy() {
        return hasText ? new TextClipboardItem(text, transform.matrix, transform.getBounds(), transform.getPivot(),
                getColor(), getOpacity(), getSize()) : null;
    }

    private boolean draw(Canvas canvas) {
        StaticLayout lines = layout.lines;
        if (lines == null) {
            return false;
        }
        // The colour is set on each draw, with the tool's opacity scaling the colour's own alpha.
        applyColor(paint);
        canvas.save();
        canvas.concat(transform.matrix);
        // StaticLayout draws from the origin, so the canvas is first moved to the box' top-left.
        canvas.translate(layout.bounds.left, layout.bounds.top);
        lines.draw(canvas);
        canvas.restore();
        return true;
    }
}
