/*
 * Feeds a frames timeline from a cursor read with PROJECTION and adds one trailing add-frame cell
 * (view type 1) after the cursor's rows. Each frame cell is an ImageView sized to itemDimensions,
 * given its own copy of the background, and a thumbnail that bindThumbnail takes from the shared
 * memory cache or renders on a thread pool with the visible layers. setItemDimensions and
 * scrollHelper must be set before the first bind, because binding reads both. Clicks and long
 * clicks reach the Listener with the holder's current adapter position and its frame id.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.widget.timeline.TimelineController;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;

import java.util.Collections;
import java.util.List;

/**
 * The frames timeline: a thumbnail per row of the cursor (the visible layers over the project
 * background) and an add-frame item at the end. Thumbnails are drawn off the main thread and kept
 * in the image loader's memory cache under "file://local?frameId=ID", which the stage clears for a
 * saved frame.
 */
public class FramesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {

        void onAddFrameClick();

        boolean onAddFrameLongClick();

        void onFrameClick(View view, int position, long frameId);

        boolean onFrameLongClick(View view, int position, long frameId);
    }

    /** The frame columns it reads, in this order. */
    public static final String[] PROJECTION = {FramesTable._ID, FramesTable.FRAME_NUMBER, FramesTable.TYPE};
    private static final String THUMBNAIL_URI = "file://local?frameId=";

    public Cursor cursor;
    public TimelineController.ScrollHelper scrollHelper;

    private final FramesManager framesManager;
    private final Listener listener;
    private Point itemDimensions;
    /**
     * Empty until setVisibleLayers is called, so thumbnails drawn before then are given no layers.
     */
    private List<Layer> visibleLayers = Collections.emptyList();
    private Drawable background;

    public FramesAdapter(FramesManager framesManager, Listener listener) {
        this.framesManager = framesManager;
        this.listener = listener;
    }

    /** The cursor is not closed: its loader owns it. notifyAll: rebind every item. */
    public void swapCursor(Cursor cursor, boolean notifyAll) {
        // With notifyAll false no notification is sent, and the caller must report the exact
        // changes itself.
        this.cursor = cursor;
        if (notifyAll) {
            notifyDataSetChanged();
        }
    }

    /** The row's FramesTable.TYPE: 1 for a placeholder. */
    public int getFrameType(int position) {
        // Column 2 is TYPE because of the PROJECTION order. A null cursor, or the add-frame
        // position (one past the last row), gives 0.
        return cursor != null && cursor.moveToPosition(position) ? cursor.getInt(2) : 0;
    }

    /** The item's size, which the timeline keeps up to date. */
    public void setItemDimensions(Point itemDimensions) {
        this.itemDimensions = itemDimensions;
    }

    public void setVisibleLayers(List<Layer> layers) {
        visibleLayers = layers;
        // Passing only the prefix clears every cached frame thumbnail, because the library removes
        // every key that starts with the given URI; the rebind that follows redraws them with the
        // new layers.
        MemoryCacheUtils.removeFromCache(THUMBNAIL_URI, ImageLoader.getInstance().getMemoryCache());
        notifyDataSetChanged();
    }

    /** Shown behind each thumbnail. */
    public void setBackground(Drawable background) {
        this.background = background;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Adds one for the add-frame cell; a null cursor shows nothing, not even that cell.
        return cursor == null ? 0 : cursor.getCount() + 1;
    }

    /** The frame id; 0 for the add-frame item. */
    @Override
    public long getItemId(int position) {
        // The add-frame position is one past the last row, so moveToPosition fails and 0 is
        // returned. This needs a non-null cursor, which holds whenever getItemCount is above 0.
        return cursor.moveToPosition(position) ? cursor.getLong(0) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the add-frame cell, and every other position is a frame.
        return position == getItemCount() - 1 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        final View view;
        if (viewType == 1) {
            TextView add = new TextView(parent.getContext());
            add.setText(R.string.timeline_add_frame);
            add.setGravity(Gravity.CENTER);
            view = add;
        } else {
            view = new ImageView(parent.getContext());
            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
        }
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        // viewType is fixed for the holder when it is created. A frame holder with no adapter
        // position (-1 during a layout change) ignores the click.
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (viewType == 1) {
                listener.onAddFrameClick();
            } else if (position >= 0) {
                listener.onFrameClick(v, position, getItemId(position));
            }
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            // A long click on a frame with no position returns true, so the event is consumed
            // without reaching the listener.
            return viewType == 1 ? listener.onAddFrameLongClick()
                    : position < 0 || listener.onFrameLongClick(v, position, getItemId(position));
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(itemDimensions.x, itemDimensions.y));
        if (holder.itemView instanceof ImageView) {
            // newDrawable gives each view its own instance, so cells do not share one drawable's
            // bounds and state.
            holder.itemView.setBackground(background == null ? null : background.getConstantState().newDrawable());
            bindThumbnail((ImageView) holder.itemView, getItemId(position));
        }
    }

    /** From the cache, else drawn in the background unless a fast scroll runs. */
    private void bindThumbnail(final ImageView view, final long frameId) {
        final String uri = THUMBNAIL_URI + frameId;
        final MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        // The tag records which frame the view currently wants, and a recycled view gets the new
        // frame's tag right away.
        view.setTag(uri);
        Bitmap cached = cache.get(uri);
        // Set even when null, so a recycled view drops the previous frame's image.
        view.setImageBitmap(cached);
        if (cached != null
                || scrollHelper.scrollType == TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_FAST) {
            return;
        }
        // Layers and size are captured now; size is copied because the timeline updates the shared
        // itemDimensions object.
        final List<Layer> layers = visibleLayers;
        final Point size = new Point(itemDimensions);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final Bitmap thumbnail = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            framesManager.drawFrame(thumbnail, frameId, layers);
            // The cache is written from the worker thread, so a later bind of this frame finds the
            // bitmap even if this view has moved on.
            cache.put(uri, thumbnail);
            view.post(() -> {
                // If the view was recycled for another frame, its tag no longer matches and this
                // stale thumbnail is not shown.
                if (uri.equals(view.getTag())) {
                    view.setImageBitmap(thumbnail);
                }
            });
        });
    }
}
