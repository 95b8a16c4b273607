package com.raltaria.animator.videocreator.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.util.FileUtil;
import com.raltaria.animator.videocreator.util.MessageUtils;
import com.raltaria.animator.videocreator.widget.AudioTrimView;
import com.vblast.fclib.audio.AudioTranscoder;

import java.io.File;
import java.io.IOException;

/**
 * The sample trimmer: plays the sample, and its trim view's handles mark the part to keep.
 * AudioToolsActivity starts the transcoder with these fields; the transcoder's progress and end
 * go to the Listener with the title and the output file.
 */
public class AudioEditorFragment extends Fragment implements View.OnClickListener {

    public interface Listener {

        void onTitleChanged(String title);

        void onTranscodingStarted();

        void onTranscodingProgress(int progress);

        void onTranscodingFinished(String title, File outputFile, int errorCode);
    }

    /** One sample plays at a time, so the activity stops it through the class. */
    public static MediaPlayer player;

    public AudioTranscoder transcoder;
    public AudioTrimView trimView;
    public File inputFile;
    public File outputFile;
    public String title;
    public Listener listener;
    private ImageButton playButton;
    private long frameCount;

    public final AudioTranscoder.AudioTranscoderListener transcoderListener =
            new AudioTranscoder.AudioTranscoderListener() {

        @Override
        public void onTranscodingProgress(int progress) {
            listener.onTranscodingProgress(progress);
        }

        @Override
        public void onTranscodingFinished(int error) {
            listener.onTranscodingFinished(title, outputFile, error);
        }
    };

    /** title: null keeps the output untitled. */
    public static AudioEditorFragment newInstance(Uri uri, String title) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putString("title", title);
        AudioEditorFragment fragment = new AudioEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void stopPlayback() {
        if (null != player && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        Uri uri = getArguments().getParcelable("uri");
        if ("file".equals(uri.getScheme())) {
            inputFile = new File(uri.getPath());
        } else {
            // The transcoder reads files only, so a content URI is copied to one first.
            inputFile = new File(getContext().getCacheDir(), "audio_input");
            try {
                FileUtil.copy(getContext().getContentResolver().openInputStream(uri), inputFile);
            } catch (IOException | RuntimeException e) {
                // An earlier pick's copy must not stand in for this one.
                inputFile.delete();
                MessageUtils.logError("Cannot copy " + uri + ": " + e);
            }
        }
        File outputDir = new File(getContext().getFilesDir(), "audio");
        outputDir.mkdirs();
        outputFile = new File(outputDir, System.currentTimeMillis() + ".wav");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_editor, container, false);
        trimView = (AudioTrimView) view.findViewById(R.id.trimView);
        frameCount = AudioTranscoder.getFrameCount(inputFile.getPath());
        trimView.setFrameCount(frameCount);
        playButton = (ImageButton) view.findViewById(R.id.playButton);
        playButton.setOnClickListener(this);

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        });
        try {
            player.setDataSource(inputFile.getPath());
            player.prepare();
        } catch (IOException e) {
            // Not playable; the transcoder still tells why when saving.
            playButton.setEnabled(false);
            MessageUtils.logError("Cannot play " + inputFile + ": " + e);
        }
        listener.onTitleChanged(title);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        player.release();
        player = null;
    }

    /** Plays from the left handle, or pauses. */
    @Override
    public void onClick(View v) {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.seekTo((int) (trimView.getLeftHandlePosition() * player.getDuration() / Math.max(1, frameCount)));
            player.start();
        }
        playButton.setImageResource(player.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public void setTitle(String title) {
        this.title = title;
        // Kept with the arguments, so a recreated editor has it.
        getArguments().putString("title", title);
        listener.onTitleChanged(title);
    }
}
