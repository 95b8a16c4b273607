/*
 * Robolectric tests of the movie player. The first test stores a one-frame project, lets the build
 * screen turn it into a GIF, follows the play intent into the player and samples the GIF view's
 * cached frame as the clock advances. The second test checks that the player finishes when it gets
 * no media, then drives a video's playback, controls and share action. idle(millis) advances the
 * main looper's clock, so timed callbacks run without real waiting.
 */
package com.raltaria.animator.videocreator;

import static com.raltaria.animator.videocreator.ProjectScreensTest.filled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.widget.gif.GifView;
import com.vblast.fclib.io.FramesManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The movie: its build into a GIF, and the player of GIFs and videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoviePlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ActivityMediaPlayer play(Intent intent) {
        return Robolectric.buildActivity(ActivityMediaPlayer.class, intent).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void movieIsBuiltIntoAGifThatThePlayerLoopsAtTheFps() {
        // AsyncTasks run inline on the calling thread, so the GIF build finishes during setup and
        // idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The project is 4 by 4 at 10 fps, which gives the 100 ms frame time the loop below
        // expects.
        long projectId = ProjectsTable.create(context, "Movie", 4, 4, 10);
        FramesTable.insert(context, projectId, 1);
        File projectDir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(context), projectId);
        // Layer 1 is the one layer of a project without a layers state
        FramesManager.writeImage(FramesManager.getImageFile(FramesManager.getLayerDir(projectDir, 1),
                FramesTable.getFrameId(context, projectId, 0)), filled(4, 4, Color.RED));
        BuildMovieActivity builder = Robolectric.buildActivity(BuildMovieActivity.class,
                BuildMovieActivity.createIntent(context, projectId)).setup().get();
        // idle(0) runs only the tasks already due, such as results the build posts back.
        idle(0);
        builder.findViewById(R.id.play).performClick();
        // The play button starts the player; the intent is taken from the shadow rather than
        // launched.
        Intent intent = shadowOf(builder).getNextStartedActivity();
        assertEquals("image/gif", intent.getStringExtra("media_mime"));

        ActivityMediaPlayer player = play(intent);
        GifView gifView = (GifView) player.findViewById(R.id.gifPlayer);
        // For a GIF, the video controls stay hidden.
        assertEquals(View.GONE, player.findViewById(R.id.videoControls).getVisibility());
        // The view's first refresh waits for its layout; then one frame each 100 ms, in a loop
        int[] colors = {Color.RED, Color.WHITE, Color.RED};
        for (int color : colors) {
            idle(100);
            // Stepping 100 ms at a time shows red, then white, then red again: the second step
            // moves to the next frame and the third wraps back to the first.
            assertEquals(color, gifView.cachedFrame.getPixel(0, 0));
        }
    }

    @Test
    public void playerPlaysAVideoWithItsControlsAndSharesItOrFinishesWithoutMedia() {
        // An intent with no media extras makes the player finish with a toast.
        ActivityMediaPlayer activity = play(new Intent(context, ActivityMediaPlayer.class));
        assertTrue(activity.isFinishing());
        assertEquals("There is no media to play", ShadowToast.getTextOfLatestToast());

        Uri video = Uri.parse("file:///sdcard/video.mp4");
        activity = play(ActivityMediaPlayer.createIntent(context, "Video", video, null, "video/mp4"));
        VideoView videoView = (VideoView) activity.findViewById(R.id.videoPlayer);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        // The shadow does not prepare by itself, so the test sets a 90 s duration and fires the
        // prepared callback, which starts playback.
        shadowVideo.setDuration(90000);
        shadowVideo.getOnPreparedListener().onPrepared(null);
        assertTrue(videoView.isPlaying());
        // After 2.5 s with no touch the action bar hides; tapping the video layout shows it again.
        idle(2500);
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.videoLayout).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.videoProgress);
        // A user change of the seek bar to 500 seeks to 45000 ms: half of the 90000 ms duration,
        // which implies a 1000-step scale.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        assertEquals(45000, videoView.getCurrentPosition());
        activity.findViewById(R.id.btnRepeat).performClick();
        // With the repeat button clicked, completion leaves the video stopped; the playback toggle
        // then starts and pauses it.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertFalse(videoView.isPlaying());
        activity.findViewById(R.id.playbackToggle).performClick();
        assertTrue(videoView.isPlaying());
        activity.findViewById(R.id.playbackToggle).performClick();
        assertFalse(videoView.isPlaying());

        // Share opens ShareMediaActivity with the same URI the player was given.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareMediaActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(video, share.getParcelableExtra("media_uri"));
    }
}
