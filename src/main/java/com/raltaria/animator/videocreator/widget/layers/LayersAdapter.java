/*
 * Keeps a layers list in step with a LayersManager: the item count, ids and order are read from
 * the manager each time they are needed. The adapter registers itself as a manager listener, so a
 * property change refreshes one row and a change with flags exactly 0x10 refreshes them all. Each
 * holder keeps the Layer it was bound to and turns row taps, visibility and lock clicks, opacity
 * drags and drag-handle touches into manager calls or an ItemTouchHelper drag. Thumbnails are read
 * synchronously from FramesManager for frameId, which the caller sets before the rows are bound.
 */
package com.raltaria.animator.videocreator.widget.layers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.util.Collections;
import java.util.List;

/**
 * The rows of the layers popup, one per layer at its LayersManager position (item ids are layer
 * ids): the layer's image in frame frameId, its name, opacity, visibility and lock. A tap makes
 * the layer active; the handle starts a drag.
 */
public class LayersAdapter extends RecyclerView.Adapter<LayersAdapter.LayerHolder> implements
        LayersManager.OnLayersManagerListener {

    private final FramesManager framesManager;
    public final LayersManager layersManager;
    /**
     * Changing it notifies nothing; it only affects rows bound afterwards.
     */
    public long frameId;
    /** What listens to layersManager: the adapter. */
    public final List<LayersManager.OnLayersManagerListener> listeners;

    private final ItemTouchHelper itemTouchHelper;
    private final float ratio;
    private final LayoutInflater inflater;

    /** ratio: the frames' width to height. */
    public LayersAdapter(FramesManager framesManager, LayersManager layersManager,
            ItemTouchHelper itemTouchHelper, float ratio, Context context) {
        this.framesManager = framesManager;
        this.layersManager = layersManager;
        this.itemTouchHelper = itemTouchHelper;
        this.ratio = ratio;
        inflater = LayoutInflater.from(context);
        // Layer ids serve as stable ids, so the RecyclerView can match rows across moves.
        setHasStableIds(true);
        listeners = Collections.<LayersManager.OnLayersManagerListener>singletonList(this);
        // Registered here, so manager changes reach the adapter from the moment it is constructed.
        layersManager.addOnLayersManagerListener(this);
    }

    @Override
    public int getItemCount() {
        return layersManager.getLayersCount();
    }

    @Override
    public long getItemId(int position) {
        return layersManager.getLayerId(position);
    }

    @Override
    public LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LayerHolder(inflater.inflate(R.layout.item_layer, parent, false));
    }

    @Override
    public void onBindViewHolder(LayerHolder holder, int position) {
        // The position is turned into a layer id, and the id into the Layer object the holder
        // keeps.
        Layer layer = layersManager.getLayerById(layersManager.getLayerId(position));
        holder.layer = layer;
        // The activated state marks the active layer; the selected state is kept for the merge
        // highlight.
        holder.itemView.setActivated(position == layersManager.getActiveLayerNumber());
        // A recycled row may still carry a merge highlight, so it is cleared on every bind.
        holder.setMergeHighlight(false);
        holder.thumbnail.setImageBitmap(framesManager.readImage(layer.id, frameId));
        holder.name.setText(layer.name);
        // Opacity from 0 to 1 maps to a 0 to 100 bar; for example, 0.5 becomes 50.
        holder.opacity.setProgress(Math.round(layer.opacity * 100));
        holder.visibility.setActivated(layer.visible);
        holder.lock.setActivated(layer.locked);
    }

    @Override
    public void onPreLayerChanges(LayersManager manager) {
    }

    @Override
    public void onPostLayerChanges(LayersManager manager, int changeFlags) {
        // LayersFragment tells of the moves, additions and merges it makes itself
        if (changeFlags == 0x10) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onLayerPropertyChanged(LayersManager manager, int layerId, int property) {
        // The row is found through the manager's position for the layer id.
        notifyItemChanged(manager.getLayerPosition(layerId));
    }

    public class LayerHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

        /**
         * The layer from the last bind; the click handlers flip its visible and locked values.
         */
        public Layer layer;
        final ImageView thumbnail;
        final TextView name;
        final SeekBar opacity;
        final View visibility, lock;

        LayerHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            name = (TextView) view.findViewById(R.id.name);
            opacity = (SeekBar) view.findViewById(R.id.opacity);
            visibility = view.findViewById(R.id.visibility);
            lock = view.findViewById(R.id.lock);
            int height = thumbnail.getLayoutParams().height;
            // The thumbnail width follows the frames' ratio; a height of 40 with a ratio of 1.5
            // gives 60.
            thumbnail.getLayoutParams().width = Math.round(height * ratio);
            view.setOnClickListener(this);
            visibility.setOnClickListener(this);
            lock.setOnClickListener(this);
            opacity.setOnSeekBarChangeListener(this);
            // Only the handle starts a drag; touching anywhere else on the row does not.
            view.findViewById(R.id.dragHandle).setOnTouchListener(this);
        }

        public void setMergeHighlight(boolean highlight) {
            itemView.setSelected(highlight);
        }

        @Override
        public void onClick(View v) {
            if (v == visibility) {
                // The new value is the negation of the bound layer's flag; the manager's property
                // callback then rebinds this row.
                layersManager.setLayerVisible(layer.id, !layer.visible);
            } else if (v == lock) {
                layersManager.setLayerLocked(layer.id, !layer.locked);
            } else {
                // Any other click, including one on the row itself, makes this layer the active
                // one.
                layersManager.setActiveLayer(layer.id);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                itemTouchHelper.startDrag(this);
            }
            // Returning false leaves the handle's normal touch handling in place.
            return false;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * The bar's 0 to 100 value maps back to a 0 to 1 opacity; for example, 75 becomes 0.75.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // set once the finger lifts: the change redraws this row
            layersManager.setLayerOpacity(layer.id, seekBar.getProgress() / 100f);
        }
    }
}
