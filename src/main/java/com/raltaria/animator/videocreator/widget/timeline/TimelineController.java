package com.raltaria.animator.videocreator.widget.timeline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.widget.adapter.AudioTimelineAdapter;
import com.raltaria.animator.videocreator.widget.adapter.FramesAdapter;

/**
 * The stage's timelines: the frames list (R.id.framesTimeline), whose centred frame is the active
 * one, the audio list (R.id.audioTimeline), which follows its scroll, and the scrubber
 * (R.id.timelineScrubber), whose width spans all the frames for a fast scroll. Scrolls are NORMAL
 * while the frames list is dragged or settles, FAST while the scrubber is, and NONE when the stage
 * moves the list.
 */
public class TimelineController {

    public enum ScrollType {
        TIMELINE_SCROLL_TYPE_NONE, TIMELINE_SCROLL_TYPE_NORMAL, TIMELINE_SCROLL_TYPE_FAST
    }

    public interface Listener {

        void onScrollStarted(ScrollType scrollType);

        void onScrollEnded(ScrollType scrollType);

        /** playbackOffsetUs: the time at the timeline's centre. */
        void onScrollOffset(ScrollType scrollType, long playbackOffsetUs);

        /** A frame reached the centre. */
        void onPositionChanged(ScrollType scrollType, int position);
    }

    /** Lays the frames out; scrollToPosition centres a frame without reporting it. */
    public static class TimelineLayoutManager extends LinearLayoutManager {

        public int centerPosition;

        TimelineLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void scrollToPosition(int position) {
            centerPosition = position;
            scrollToPositionWithOffset(position, 0);
        }
    }

    /** The scroll under way; FramesAdapter draws no thumbnails in a fast one. */
    public static class ScrollHelper {

        public ScrollType scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NONE;
    }

    public final RecyclerView framesList;
    public final RecyclerView audioList;
    public final View scrubber;
    public final TimelineLayoutManager layoutManager;
    public FramesAdapter framesAdapter;
    public AudioTimelineAdapter audioAdapter;
    /** A frame item's width (x) and height (y) in pixels. */
    public final Point itemDimensions;
    public final ScrollHelper scrollHelper = new ScrollHelper();
    /** Seconds per frame. */
    public float frameDuration = 1 / 12f;

    private final Listener listener;
    private final LinearLayoutManager audioLayoutManager;

    public TimelineController(Activity activity, Listener listener) {
        this.listener = listener;
        framesList = activity.findViewById(R.id.framesTimeline);
        audioList = activity.findViewById(R.id.audioTimeline);
        scrubber = activity.findViewById(R.id.timelineScrubber);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.frames_timeline_height);
        itemDimensions = new Point(height, height);
        layoutManager = new TimelineLayoutManager(activity);
        framesList.setLayoutManager(layoutManager);
        framesList.setClipToPadding(false);
        framesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                ScrollType type = scrollHelper.scrollType;
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && type == ScrollType.TIMELINE_SCROLL_TYPE_NONE) {
                    scrollHelper.scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NORMAL;
                    listener.onScrollStarted(scrollHelper.scrollType);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && type == ScrollType.TIMELINE_SCROLL_TYPE_NORMAL) {
                    scrollHelper.scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NONE;
                    // Settle on the centred frame.
                    framesList.smoothScrollBy(layoutManager.centerPosition * itemDimensions.x
                            - framesList.computeHorizontalScrollOffset(), 0);
                    listener.onScrollEnded(type);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onFramesScrolled();
            }
        });
        framesList.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                updateLayout();
                updateScrollPosition();
            }
        });
        // The audio list only follows the frames list.
        audioLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        audioList.setLayoutManager(audioLayoutManager);
        audioList.setClipToPadding(false);
        scrubber.setOnTouchListener(this::onScrubberTouch);
    }

    /** Centres the frame at position and reports it, unless it is already centred. */
    public void scrollToFrame(int position) {
        setCenterPosition(ScrollType.TIMELINE_SCROLL_TYPE_NONE, position);
        framesList.scrollToPosition(position);
    }

    /** The frame items take the project's aspect ratio; the audio items follow fps. */
    public void setProjectParams(float aspectRatio, int fps) {
        frameDuration = 1f / fps;
        itemDimensions.x = (int) (itemDimensions.y * aspectRatio);
        updateAudioItems();
        framesAdapter.notifyDataSetChanged();
        updateLayout();
        updateScrollPosition();
    }

    /** No fast scroll in audio mode; leaving it, the audio items follow the tracks' new length. */
    public void setAudioMode(boolean audioMode) {
        scrubber.setVisibility(audioMode ? View.INVISIBLE : View.VISIBLE);
        if (!audioMode) {
            updateAudioItems();
        }
    }

    /**
     * Pads the lists for their width: the first frame can reach the centre, and the add-frame item
     * after the last frame can't.
     */
    public void updateLayout() {
        int width = framesList.getWidth();
        int start = Math.max(0, (width - itemDimensions.x) / 2);
        framesList.setPadding(start, 0, Math.max(0, width / 2 - itemDimensions.x * 3 / 2), 0);
        audioList.setPadding(start, 0, width / 2, 0);
    }

    /** Centres the centred frame again, as after a layout change. */
    public void updateScrollPosition() {
        framesList.scrollToPosition(layoutManager.centerPosition);
    }

    /** Drops the scroll under way without reporting its end; with stop, the list stops moving. */
    public void invalidateScroll(boolean stop) {
        scrollHelper.scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NONE;
        if (stop) {
            framesList.stopScroll();
        }
    }

    public void release() {
        framesList.stopScroll();
        framesList.clearOnScrollListeners();
        scrubber.setOnTouchListener(null);
    }

    private void onFramesScrolled() {
        int offset = framesList.computeHorizontalScrollOffset();
        int width = itemDimensions.x;
        int audioWidth = audioAdapter.framesPerItem * width;
        if (audioWidth > 0) {
            audioLayoutManager.scrollToPositionWithOffset(offset / audioWidth, -(offset % audioWidth));
        }
        ScrollType type = scrollHelper.scrollType;
        if (type == ScrollType.TIMELINE_SCROLL_TYPE_NORMAL) {
            listener.onScrollOffset(type, (long) (offset * frameDuration * 1000000 / width));
        }
        setCenterPosition(type, Math.round((float) offset / width));
    }

    private boolean onScrubberTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scrollHelper.scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NONE;
            listener.onScrollEnded(ScrollType.TIMELINE_SCROLL_TYPE_FAST);
            // Thumbnails skipped while it ran.
            framesAdapter.notifyDataSetChanged();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            scrollHelper.scrollType = ScrollType.TIMELINE_SCROLL_TYPE_FAST;
            listener.onScrollStarted(scrollHelper.scrollType);
        }
        int frames = framesAdapter.getItemCount() - 1;
        int position = Math.max(0, Math.min(frames - 1, (int) (event.getX() * frames / view.getWidth())));
        setCenterPosition(ScrollType.TIMELINE_SCROLL_TYPE_FAST, position);
        framesList.scrollToPosition(position);
        return true;
    }

    /** Reports position when it is a frame's and not centred yet. */
    private void setCenterPosition(ScrollType type, int position) {
        if (position != layoutManager.centerPosition && position >= 0 && position < framesAdapter.getItemCount() - 1) {
            layoutManager.centerPosition = position;
            listener.onPositionChanged(type, position);
        }
    }

    /**
     * As the stage first sets them: about two seconds of frames per audio item at 44100 samples a
     * second, enough items to cover the longest track.
     */
    private void updateAudioItems() {
        AudioTimelineAdapter audio = audioAdapter;
        audio.samplesPerFrame = frameDuration * 44100;
        audio.framesPerItem = Math.round(2 / frameDuration + 0.5f);
        audio.samplesPerItem = audio.framesPerItem * audio.samplesPerFrame;
        audio.itemCount = Math.round(audio.multiTrack.getMaxDuration() / audio.samplesPerItem);
        audio.itemDimensions = itemDimensions;
        audio.notifyDataSetChanged();
    }
}
