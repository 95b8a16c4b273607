/*
 * Plays one media item full screen: a GIF through a GifView, or any other MIME type through a
 * VideoView with a seek bar, time labels, play/pause and repeat controls. onCreate reads the item
 * from the extras that createIntent writes and chooses the player; for video, the prepared
 * callback starts playback. A single Handler drives the screen: message 101 copies the position
 * into the seek bar every 500 ms while playing, and message 100 hides the action bar and controls
 * two seconds after play. play, pause and stopPlayback keep the toggle icon, the polling and the
 * controls' visibility in step, and controlsVisible records whether the controls are showing.
 */
package com.raltaria.animator.videocreator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.raltaria.animator.videocreator.billing.BillingActivity;
import com.raltaria.animator.videocreator.widget.gif.GifView;
import com.animationmaker.animationcreator.cartoon.creator.R;

public class ActivityMediaPlayer extends BillingActivity {

    private String mediaName;
    private Uri mediaUri;
    private String mediaMime;
    private Uri coverUri;

    /**
     * 1 means GIF and 2 means video. It is set once in onCreate, and the playback methods check it
     * so they do nothing for a GIF.
     */
    private int mediaType;

    private VideoView videoView;
    private GifView gifView;
    private FrameLayout videoControls;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView playbackToggle;
    private ImageButton repeatButton;
    private boolean looping = false;
    /**
     * True while the action bar (and, for video, the controls) is shown; hideControlsDelayed acts
     * only when it is true and showControls only when it is false.
     */
    private boolean controlsVisible;

    private Animation fadeOutAnimation;

    /**
     * The four extra keys must match those read in onCreate. FLAG_ACTIVITY_NEW_TASK lets a caller
     * holding a non-activity Context start this screen.
     */
    public static Intent createIntent(
            Context context, String mediaName, Uri mediaUri, Uri coverUri, String mediaMime) {
        Intent intent = new Intent(context, ActivityMediaPlayer.class);
        intent.putExtra("media_name", mediaName);
        intent.putExtra("media_uri", mediaUri);
        intent.putExtra("media_cover_uri", coverUri);
        intent.putExtra("media_mime", mediaMime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive sticky mode hides the status and navigation bars, and the layout flags lay the
        // content out as if the bars were absent, so bars revealed by a swipe do not resize it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        setContentView(R.layout.activity_media_player);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        View videoLayout = findViewById(R.id.videoLayout);
        videoLayout.setOnClickListener(clickListener);

        videoControls = (FrameLayout)findViewById(R.id.videoControls);
        progressBar = (SeekBar)findViewById(R.id.videoProgress);
        progressBar.setOnSeekBarChangeListener(seekBarListener);
        // The seek bar works in thousandths of the duration; the handler's tick and the seek
        // listener both convert with this scale of 1000.
        progressBar.setMax(1000);

        currentTimeView = (TextView)findViewById(R.id.currTime);
        totalTimeView = (TextView)findViewById(R.id.totalTime);

        playbackToggle = (ImageView)findViewById(R.id.playbackToggle);
        playbackToggle.setOnClickListener(clickListener);

        repeatButton = (ImageButton)findViewById(R.id.btnRepeat);
        repeatButton.setOnClickListener(clickListener);
        // Repeat starts on, so a video loops until the button is tapped.
        setRepeat(true);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // The fade only animates; the listener sets the controls to GONE once it ends, so they
        // stop receiving touches.
        fadeOutAnimation.setAnimationListener(new VisibilityHideListener(View.GONE));

        videoView = (VideoView)findViewById(R.id.videoPlayer);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);

        gifView = (GifView)findViewById(R.id.gifPlayer);
        gifView.setOnClickListener(clickListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String mediaName = extras.getString("media_name");
            Uri mediaUri = extras.getParcelable("media_uri");
            Uri coverUri = extras.getParcelable("media_cover_uri");
            String mediaMime = extras.getString("media_mime");

            getSupportActionBar().setTitle(mediaName);
            this.mediaName = mediaName;
            this.mediaUri = mediaUri;
            this.coverUri = coverUri;
            this.mediaMime = mediaMime;
            // Any MIME type other than exactly "image/gif", including null, is treated as video.
            if ("image/gif".equals(mediaMime)) {
                mediaType = 1;
            } else {
                mediaType = 2;
            }

            // This runs before playback starts so that controlsVisible is true. That lets the
            // hideControlsDelayed call in play() schedule the first auto-hide.
            showControls();

            if (1 == mediaType) {
                gifView.setVisibility(View.VISIBLE);
                // The GIF is loaded from the file path taken from the Uri, and the video controls
                // are removed because a GIF gets no playback controls here.
                gifView.setGifPath(mediaUri.getPath());
                videoControls.setVisibility(View.GONE);
            } else {
                videoView.setVisibility(View.VISIBLE);
                // Playback does not start here; preparedListener calls play() once the video is
                // prepared.
                videoView.setVideoURI(mediaUri);
            }

        } else {
            // Without extras there is nothing to play, so the screen closes at once.
            Toast.makeText(this, R.string.toast_warn_invalid_media, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Stops the video and the progress polling before the activity finishes.
        stopPlayback();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_media_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_share:
                // Pausing before the share screen opens keeps the video from playing behind it.
                pause();
                startActivity(
                        ShareMediaActivity.createIntent(
                                App.getAppContext(), mediaName, mediaUri, mediaMime, coverUri));
                return true;
        }
        return false;
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Returning null after finish() makes the Up button only close this screen with
        // RESULT_CANCELED, rather than navigate to a parent.
        setResult(RESULT_CANCELED);
        finish();
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View newView = getLayoutInflater().inflate(R.layout.activity_media_player, null);
        StageActivity.copyViewAttributes(findViewById(R.id.mediaPlayer), newView);
        // Re-fit the gif to the new layout once it has settled
        gifView.handler.removeCallbacks(gifView.refreshRunnable);
        gifView.cachedFrame = null;
        gifView.handler.postDelayed(gifView.refreshRunnable, 100L);
    }

    /**
     * Any pending hide is dropped first, so
     * only the latest timer counts. A positive offset schedules message 100, which calls back with
     * 0. An offset of 0 hides the controls at once.
     */
    private void hideControlsDelayed(long startOffset) {
        if (controlsVisible) {
            handler.removeMessages(100);
            if (0 < startOffset) {
                handler.sendEmptyMessageDelayed(100, startOffset);
            } else {
                getSupportActionBar().hide();
                if (2 == mediaType) {
                    // The action bar hides at once while the video controls fade out; a GIF's
                    // controls are already GONE.
                    videoControls.startAnimation(fadeOutAnimation);
                }
                controlsVisible = false;
            }
        }
    }

    /**
     * Cancels any pending auto-hide even when the controls are already visible, so a pause keeps
     * them on screen.
     */
    private void showControls() {
        handler.removeMessages(100);
        if (!controlsVisible) {
            getSupportActionBar().show();
            if (2 == mediaType) {
                videoControls.setVisibility(View.VISIBLE);
            }
            controlsVisible = true;
        }
    }

    private void play() {
        // The isPlaying check makes a second play() a no-op, so polling is not started twice and
        // the hide timer is not reset.
        if (2 == mediaType && !videoView.isPlaying()) {
            playbackToggle.setImageResource(R.drawable.ic_media_pause);
            videoView.start();
            // Starts the 500 ms progress loop that message 101 keeps re-posting.
            handler.sendEmptyMessage(101);
            hideControlsDelayed(2000);
        }
    }

    private void pause() {
        if (2 == mediaType && videoView.isPlaying()) {
            playbackToggle.setImageResource(R.drawable.ic_media_play);
            videoView.pause();
            // Removing message 101 ends the polling loop and leaves the seek bar at its last
            // position.
            handler.removeMessages(101);
            showControls();
        }
    }

    private void stopPlayback() {
        if (2 == mediaType) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            playbackToggle.setImageResource(R.drawable.ic_media_play);
            handler.removeMessages(101);
            showControls();
        }
    }

    private void setRepeat(boolean enabled) {
        looping = enabled;
        // The button stays on screen but dims to 30% opacity when repeat is off.
        repeatButton.setAlpha(enabled ? 1f : 0.3f);
    }

    @Override
    public final void setSupportProgressBarVisibility(boolean enabled) {}

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            int videoDuration = videoView.getDuration();
            // Rewinds to the start and shows the total length before playing; for example, 95,000
            // ms shows as "01:35".
            videoView.seekTo(0);
            totalTimeView.setText(formatTime(videoDuration));
            play();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (looping) {
                // After completion, start() plays again from the beginning; the polling loop was
                // never stopped, so the seek bar follows.
                mp.start();
            } else {
                // Without repeat the video stops, the toggle shows the play icon and the controls
                // come back.
                stopPlayback();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(
                    ActivityMediaPlayer.this,
                    getString(R.string.toast_error_unable_to_play_video) + " w" + what + " e" + extra,
                    Toast.LENGTH_LONG).show();
            finish();
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.playbackToggle:
                    // Starts as true, so a tap on a GIF's toggle goes to pause(), which returns at
                    // once for type 1.
                    boolean playing = true;
                    if (2 == mediaType) {
                        playing = videoView.isPlaying();
                    }
                    if (playing) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                case R.id.videoLayout:
                case R.id.gifPlayer:
                    // Tapping the picture toggles the controls, and hiding this way is immediate
                    // rather than delayed.
                    if (controlsVisible) {
                        hideControlsDelayed(0);
                    } else {
                        showControls();
                    }
                    break;
                case R.id.btnRepeat:
                    setRepeat(!looping);
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Milliseconds per seek bar unit. It is recomputed on each use because the duration is
        // known only after preparation.
        int step;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Resumes playback after a drag and re-arms the two-second auto-hide.
            play();
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            step = videoView.getDuration() / 1000;
            // Pausing stops the 101 polling, so the handler does not move the thumb while the user
            // drags it.
            pause();
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoView != null) {
                // Progress also changes during playback, not only while dragging
                step = videoView.getDuration() / 1000;
                // Example: a duration of 90,500 ms gives a step of 90 (integer division), so
                // progress 500 maps to 45,000 ms, shown as "00:45". Only user drags seek; the
                // handler's setProgress calls arrive with fromUser false and just update the
                // label.
                long position = progress * step;
                if (fromUser) {
                    videoView.seekTo((int) position);
                }
                currentTimeView.setText(formatTime(position));
            }
        }
    };

    private static String formatTime(long posMillis) {
        // Negative positions read as 0. Example: 125,300 ms gives 2 minutes and 5 seconds,
        // "02:05"; minutes above 99 print with three digits.
        posMillis = Math.max(posMillis, 0);
        int minutes = (int) (posMillis / (1000 * 60));
        int seconds = (int) ((posMillis % (1000 * 60)) / 1000);
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so they do not touch views that are
            // being torn down.
            if (isFinishing()) {
                Log.w(ActivityMediaPlayer.class.getName(), "Activity is finishing...");
                return;
            }

            switch (msg.what) {
                case 100:
                    hideControlsDelayed(0);
                    break;

                case 101:
                    VideoView v = videoView;
                    int progress;
                    if (v.getDuration() > 0) {
                        // Scales the position to 0–1000, computed in long so the product cannot
                        // overflow int; for example, 30,000 ms of 90,000 ms gives 333. A zero
                        // duration, before preparation, yields 0 instead of dividing by zero.
                        progress = (int) (v.getCurrentPosition() * 1000L / v.getDuration());
                    } else {
                        progress = 0;
                    }
                    progressBar.setProgress(progress);
                    // Re-posting itself every 500 ms keeps the loop running until pause or stop
                    // removes message 101.
                    sendEmptyMessageDelayed(101, 500);
                    break;

                case 102:
                    // Toggles play and pause like the button does, but leaves the controls'
                    // visibility and the hide timer alone.
                    if (2 == mediaType) {
                        if (videoView.isPlaying()) {
                            playbackToggle.setImageResource(R.drawable.ic_media_play);
                            videoView.pause();
                            removeMessages(101);
                        } else {
                            playbackToggle.setImageResource(R.drawable.ic_media_pause);
                            videoView.start();
                            sendEmptyMessage(101);
                        }
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Applies a fixed visibility to videoControls when an animation ends; it is used with GONE for
     * the fade-out.
     */
    private final class VisibilityHideListener implements Animation.AnimationListener {

        private final int visibility;

        public VisibilityHideListener(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            videoControls.setVisibility(visibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }
}
