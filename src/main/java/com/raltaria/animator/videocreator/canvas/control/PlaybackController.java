package com.raltaria.animator.videocreator.canvas.control;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vblast.fclib.audio.MultiTrack;
import com.vblast.fclib.io.FramesManager;

/**
 * Plays the frames in the canvas at the project's fps from the active frame, looping, with the
 * audio tracks when there are any to hear; stopping goes back to the frame it started from. The
 * onion skin is hidden meanwhile. Call it on the main thread.
 */
public class PlaybackController {

    public interface Listener {

        void onPlaybackStarted();

        /** Once a second: the frames shown in the last one. */
        void onPlaybackFps(int fps);

        void onPlaybackStopped();
    }

    public boolean isPlaying;

    private final FrameController frameController;
    private final MultiTrack multiTrack;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stepper = this::step;
    private long[] frameIds;
    private int startPosition;
    private int fps;
    private boolean audio;
    private long startTime;
    private long reportTime;
    private int shownFrames;

    public PlaybackController(FrameController frameController, FramesManager framesManager, MultiTrack multiTrack,
            Listener listener) {
        this.frameController = frameController;
        this.multiTrack = multiTrack;
        this.listener = listener;
    }

    /**
     * Starts at frame of the cursor's frames. The audio plays when there is any and it is not
     * muted, or always in audio mode.
     */
    public void start(int frame, int fps, Cursor cursor, boolean audioMode) {
        if (isPlaying || cursor == null || cursor.getCount() == 0) {
            return;
        }
        frameIds = new long[cursor.getCount()];
        for (int i = 0; i < frameIds.length; i++) {
            frameIds[i] = FrameController.getFrameId(cursor, i);
        }
        startPosition = frame;
        this.fps = fps;
        audio = !multiTrack.isEmpty() && (audioMode || !multiTrack.isMasterMuted());
        if (audio) {
            multiTrack.acquireAudioResources();
        }
        isPlaying = true;
        frameController.setScrubbing(true);
        startTime = SystemClock.uptimeMillis();
        reportTime = startTime + 1000;
        shownFrames = 0;
        listener.onPlaybackStarted();
        step();
    }

    public void stop() {
        if (!isPlaying) {
            return;
        }
        isPlaying = false;
        handler.removeCallbacks(stepper);
        if (audio) {
            multiTrack.releaseAudioResources();
        }
        frameController.loadFrame(frameIds[startPosition], startPosition);
        frameController.setScrubbing(false);
        listener.onPlaybackStopped();
    }

    /** Shows the frame due now, skipping those it is late for, and waits for the next. */
    private void step() {
        long now = SystemClock.uptimeMillis();
        if (now >= reportTime) {
            listener.onPlaybackFps(shownFrames);
            shownFrames = 0;
            reportTime += 1000;
        }
        long step = (now - startTime) * fps / 1000;
        int position = (int) ((startPosition + step) % frameIds.length);
        if (audio && (step == 0 || position == 0)) {
            multiTrack.seek(position * 1000000L / fps, false);
        }
        frameController.loadFrame(frameIds[position], position);
        shownFrames++;
        handler.postAtTime(stepper, startTime + ((step + 1) * 1000 + fps - 1) / fps);
    }
}
