/*
 * Drives a layers list from two touch sources, the anchor and the list itself, which share the
 * hover row and the list's visibility. A down on the anchor schedules the list to appear after the
 * long-press timeout. Once it is visible, the anchor's touches are mapped into the list's
 * coordinates and go through onListTouch just as the list's own touches do. onListTouch tracks the
 * row under the finger and, on lift, makes that layer active and hides the list. recyclerView must
 * be set before the anchor sees a touch.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.vblast.fclib.layers.LayersManager;

/**
 * The layers quick select: holding the anchor (the layers button) shows the layers list, and
 * the finger lifted over a row makes that layer active. A plain tap leaves the anchor its click.
 * A tap on a row of the shown list does the same.
 */
public class LayersQuickSelectController {

    /**
     * When false, a down on the anchor schedules no list, and the list leaves its touches to its
     * rows.
     */
    public boolean enabled = true;
    public RecyclerView recyclerView;
    public View anchorView;

    private final LayersManager layersManager;
    private final Paint highlightPaint = new Paint();
    private int hoverPosition = RecyclerView.NO_POSITION;

    /** Outlines the row under the finger. */
    public final RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // Drawn over the rows, so the outline sits on top of their content.
            RecyclerView.ViewHolder holder = parent.findViewHolderForAdapterPosition(hoverPosition);
            if (null != holder) {
                View row = holder.itemView;
                canvas.drawRect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom(), highlightPaint);
            }
        }
    };

    public final View.OnTouchListener anchorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (MotionEvent.ACTION_DOWN == action && enabled) {
                // Only scheduled here: a lift before the timeout removes it below, so a short tap
                // never shows the list.
                v.postDelayed(showList, ViewConfiguration.getLongPressTimeout());
            }
            if (View.VISIBLE != recyclerView.getVisibility()) {
                if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
                    v.removeCallbacks(showList);
                }
                // Returning false lets the anchor handle the event itself, so a plain tap still
                // clicks it.
                return false;
            }
            // Clears the anchor's pressed state, so the lift that ends the hold does not count as
            // a click.
            v.setPressed(false);
            int[] location = new int[2];
            recyclerView.getLocationOnScreen(location);
            // Raw screen coordinates less the list's screen position give the point in the list's
            // own coordinates, which findChildViewUnder expects.
            onListTouch(action, event.getRawX() - location[0], event.getRawY() - location[1]);
            return true;
        }
    };

    private final Runnable showList = new Runnable() {
        @Override
        public void run() {
            // Refreshes the rows so the list shows the current layers when it appears.
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        }
    };

    public LayersQuickSelectController(Context context, LayersManager layersManager) {
        this.layersManager = layersManager;
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2);
        highlightPaint.setColor(ContextCompat.getColor(context, R.color.common_accent_color));
    }

    /** Takes the shown list's own touches. */
    public RecyclerView.OnItemTouchListener newItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                // Intercepting every touch while enabled keeps the rows from getting them; all of
                // them go through onListTouch.
                return enabled;
            }

            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent event) {
                onListTouch(event.getActionMasked(), event.getX(), event.getY());
            }
        };
    }

    /** x, y in the list's coordinates. Lifting the finger hides the list. */
    private void onListTouch(int action, float x, float y) {
        View row = recyclerView.findChildViewUnder(x, y);
        hoverPosition = null == row ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(row);
        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            // Only a lift over a row changes the layer; a cancel, or a lift off the rows, just
            // hides the list.
            if (MotionEvent.ACTION_UP == action && RecyclerView.NO_POSITION != hoverPosition) {
                layersManager.setActiveLayer(layersManager.getLayerId(hoverPosition));
            }
            hoverPosition = RecyclerView.NO_POSITION;
            recyclerView.setVisibility(View.INVISIBLE);
        }
        // Redraws so the decoration follows the new hover row.
        recyclerView.invalidate();
    }
}
