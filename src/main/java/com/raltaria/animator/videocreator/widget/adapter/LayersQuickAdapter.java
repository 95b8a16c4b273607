/*
 * Lists every layer of the LayersManager in the positions the manager reports. For each row it
 * reads the layer's bitmap in the frame set by setActiveFrameId, synchronously during binding.
 * Each thumbnail's width is the layout's fixed height times the canvas aspect ratio. Only
 * setActiveFrameId rebinds the rows; nothing here listens for layer changes, so any other update
 * needs a notify from outside.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

/**
 * The rows of the layers quick select list, position 0 being the bottom layer: each layer's
 * number and its image in the active frame, the active layer's row marked.
 */
public class LayersQuickAdapter extends RecyclerView.Adapter<LayersQuickAdapter.LayerHolder> {

    static class LayerHolder extends RecyclerView.ViewHolder {

        final TextView number;
        final ImageView image;

        LayerHolder(View itemView) {
            super(itemView);
            number = (TextView) itemView.findViewById(R.id.layerNumber);
            image = (ImageView) itemView.findViewById(R.id.layerImage);
        }
    }

    private final FramesManager framesManager;
    private final LayersManager layersManager;
    /** The canvas' width over its height. */
    private final float aspectRatio;
    /**
     * Stays 0 until setActiveFrameId is first called.
     */
    private long activeFrameId;

    public LayersQuickAdapter(FramesManager framesManager, LayersManager layersManager, float aspectRatio) {
        this.framesManager = framesManager;
        this.layersManager = layersManager;
        this.aspectRatio = aspectRatio;
    }

    public void setActiveFrameId(long frameId) {
        activeFrameId = frameId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return layersManager.getLayersCount();
    }

    @Override
    public LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayerHolder holder = new LayerHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layers_quick, parent, false));
        // Needs a fixed pixel height in the layout; a height of 60 with a ratio of 16/9 gives
        // round(106.67) = 107. This runs once per holder, before layout.
        holder.image.getLayoutParams().width = Math.round(holder.image.getLayoutParams().height * aspectRatio);
        return holder;
    }

    @Override
    public void onBindViewHolder(LayerHolder holder, int position) {
        // Row numbers start at 1, while positions start at 0.
        holder.number.setText(String.valueOf(position + 1));
        // The image is read on the main thread while the row is bound.
        holder.image.setImageBitmap(framesManager.readImage(layersManager.getLayerId(position), activeFrameId));
        // Colour 0 is transparent, which clears an accent left on a recycled row. The position is
        // compared directly with the active layer number, so both use the same scale.
        holder.itemView.setBackgroundColor(position == layersManager.getActiveLayerNumber()
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.common_accent_color) : 0);
    }
}
