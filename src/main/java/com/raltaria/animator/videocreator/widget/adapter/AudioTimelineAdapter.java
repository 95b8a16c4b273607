package com.raltaria.animator.videocreator.widget.adapter;

import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.vblast.fclib.audio.MultiTrack;

/**
 * The audio timeline under the frames: a bar per framesPerItem frames of the tracks, as wide as
 * those frames, the last one as long as the longest track lasts. A tap opens the audio editor.
 */
public class AudioTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {

        void onAudioTimelineClick();
    }

    public float samplesPerItem;
    public int framesPerItem;
    public float samplesPerFrame;
    public int itemCount;
    public final MultiTrack multiTrack;
    /** A frame item's size, which the timeline sets. */
    public Point itemDimensions = new Point();

    private final Listener listener;

    public AudioTimelineAdapter(MultiTrack multiTrack, Listener listener) {
        this.multiTrack = multiTrack;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(parent.getContext());
        view.setBackgroundResource(R.color.timeline_audio);
        view.setOnClickListener(v -> listener.onAudioTimelineClick());
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        float frames = position < itemCount - 1 ? framesPerItem
                : (multiTrack.getMaxDuration() - position * samplesPerItem) / samplesPerFrame;
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                Math.max(1, Math.round(frames * itemDimensions.x)), ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
