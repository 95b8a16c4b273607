/*
 * Shows the host StageActivity's MultiTrack as a list, one row per track, giving each clip's name
 * and its start and end in seconds. Mute, reset-canvas and close buttons sit alongside. Tapping a
 * row selects it and opens a popup that can mute the track or clear its clips; dismissing the
 * popup clears the selection. insertAudio copies a WAV file into the project and appends it where
 * the earliest-ending track stops. Track changes are reported through the Listener's
 * onAudioTracksChanged, and opening and closing through its lifecycle pairs.
 */
package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.util.FileUtil;
import com.raltaria.animator.videocreator.util.MessageUtils;
import com.raltaria.animator.videocreator.util.ViewUtil;
import com.vblast.fclib.audio.AudioTranscoder;
import com.vblast.fclib.audio.MultiTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The stage's audio editor: the tracks of the host's MultiTrack with their clips. A tap on a track
 * opens its options; the stage adds audio through insertAudio. The host activity is its Listener
 * and hides the editor once it has closed.
 */
public class AudioEditorFragment extends StageFragment implements View.OnClickListener {

    /**
     * Implemented by the host activity, which onViewCreated casts to it. Opening fires
     * onAudioEditorOpening then onAudioEditorOpened back to back, and closing fires its pair the
     * same way.
     */
    public interface Listener {
        void onAudioEditorOpening();

        void onAudioEditorOpened();

        void onAudioEditorClosing();

        void onAudioEditorClosed();

        void onAudioTracksChanged();

        void setAddAudioButtonVisible(boolean visible);

        /** The editor plays nothing itself (sound output is a stand-in), so never calls this. */
        void onAudioPlaybackChanged(boolean playing);
    }

    /**
     * Samples per second of clip positions; a float so that start and end divide into fractional
     * seconds.
     */
    private static final float SAMPLE_RATE = 44100f;

    /**
     * The host's own MultiTrack object, so every edit made here is seen by the host.
     */
    MultiTrack multiTrack;
    View muteButton, resetCanvasButton;
    RecyclerView tracksList;
    TracksAdapter tracksAdapter;
    /** The options of the selected track, while they show. */
    TrackOptionsMenu trackOptionsMenu;

    private Listener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stage_audio_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host must be both a Listener and a StageActivity, or these casts throw.
        listener = (Listener) getActivity();
        multiTrack = ((StageActivity) getActivity()).multiTrack;
        muteButton = view.findViewById(R.id.muteButton);
        muteButton.setActivated(multiTrack.isMasterMuted());
        muteButton.setOnClickListener(this);
        resetCanvasButton = view.findViewById(R.id.resetCanvasButton);
        resetCanvasButton.setOnClickListener(this);
        ViewUtil.setEnabled(resetCanvasButton, false);
        view.findViewById(R.id.closeButton).setOnClickListener(this);
        tracksList = (RecyclerView) view.findViewById(R.id.tracksList);
        tracksList.setLayoutManager(new LinearLayoutManager(getContext()));
        tracksAdapter = new TracksAdapter();
        tracksList.setAdapter(tracksAdapter);
        open();
    }

    /**
     * Showing the editor again after it was hidden repeats the opening calls to the Listener.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            open();
        }
    }

    private void open() {
        listener.onAudioEditorOpening();
        listener.onAudioEditorOpened();
    }

    private void close() {
        listener.onAudioEditorClosing();
        listener.onAudioEditorClosed();
    }

    /**
     * Always consumes Back: the first press dismisses an open track popup, and the next one closes
     * the editor.
     */
    @Override
    public boolean handleBackPressed() {
        if (trackOptionsMenu != null && trackOptionsMenu.popupWindow.isShowing()) {
            trackOptionsMenu.popupWindow.dismiss();
        } else {
            close();
        }
        return true;
    }

    /** While the project loads, the tracks don't show. */
    public void setLoading(boolean loading) {
        // INVISIBLE keeps the list's space in the layout; the mute state and every row are re-read
        // from multiTrack on each call.
        tracksList.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        muteButton.setActivated(multiTrack.isMasterMuted());
        tracksAdapter.notifyDataSetChanged();
    }

    /**
     * Copies audioFile, a PCM WAV file, into the project's audio folder, named after audioTitle,
     * and adds it as a clip to the track that ends first, after its last clip. audioType (0 the
     * user's audio, 1 a library sample) and fromRecording tell where it came from.
     */
    public void insertAudio(int audioType, String audioFile, String audioTitle, long projectId,
            boolean fromRecording) {
        // Picks the track whose last clip ends earliest, with ties going to the lower index
        // because the test is strict; an empty track ends at 0. For example, tracks ending at
        // 88200 and 44100 samples give track 1, starting at 44100, which is one second in.
        int track = 0;
        long start = Long.MAX_VALUE;
        for (int i = 0; i < multiTrack.getTracksCount(); i++) {
            long end = 0;
            for (MultiTrack.Clip clip : multiTrack.getTrack(i).clips) {
                end = Math.max(end, clip.start + clip.length);
            }
            if (end < start) {
                start = end;
                track = i;
            }
        }
        File dir = new File(ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(getContext()), projectId), "audio");
        // Characters not allowed in file names become underscores, so "a/b?" gives "a_b_"; a null
        // title falls back to "audio".
        String name = audioTitle == null ? "audio" : audioTitle.replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(dir, name + ".wav");
        // Never overwrites: if "drum.wav" exists it tries "drum 2.wav", then "drum 3.wav", and so
        // on.
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, name + " " + i + ".wav");
        }
        long length;
        try {
            FileUtil.copy(new FileInputStream(audioFile), file);
            length = AudioTranscoder.getFrameCount(file.getPath());
        } catch (IOException e) {
            // Any non-positive length, this code included, deletes the copy and is shown in the
            // error message.
            length = -43;
        }
        if (length <= 0) {
            file.delete();
            MessageUtils.showError(getString(R.string.error_insert_audio_failed, length));
            return;
        }
        // Starting at the track's current end places the clip after its last clip, so it never
        // overlaps it.
        multiTrack.getTrack(track).clips.add(new MultiTrack.Clip(file.getPath(), start, length));
        tracksAdapter.notifyItemChanged(track);
        listener.onAudioTracksChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == muteButton) {
            // Rows are rebound so every track shows dimmed or undimmed to match the master mute.
            multiTrack.setMasterMuted(!multiTrack.isMasterMuted());
            muteButton.setActivated(multiTrack.isMasterMuted());
            tracksAdapter.notifyDataSetChanged();
            listener.onAudioTracksChanged();
        } else if (v == resetCanvasButton) {
            getCanvasView().renderer.resetViewport();
            ViewUtil.setEnabled(resetCanvasButton, false);
        } else {
            // Any other clicked view is the close button.
            close();
        }
    }

    /** The tracks; the selected one is the one whose options show. */
    final class TracksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int selectedPosition = -1;

        /** -1 selects none. The add audio button shows only while no track is selected. */
        void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
            listener.setAddAudioButtonVisible(position < 0);
        }

        @Override
        public int getItemCount() {
            return multiTrack.getTracksCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.item_audio_track, parent, false)) {
            };
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than bind time; the popup keeps it
                    // as its track index.
                    int position = holder.getAdapterPosition();
                    setSelectedPosition(position);
                    trackOptionsMenu = new TrackOptionsMenu(v, position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MultiTrack.Track track = multiTrack.getTrack(position);
            StringBuilder clips = new StringBuilder();
            for (MultiTrack.Clip clip : track.clips) {
                // Only a trailing ".wav" is removed from the shown name.
                String name = new File(clip.file).getName().replaceFirst("\\.wav$", "");
                // Samples to seconds: start 88200 and length 44100 show as 2.0 to 3.0.
                clips.append(getString(R.string.audio_editor_clip, name, clip.start / SAMPLE_RATE,
                        (clip.start + clip.length) / SAMPLE_RATE)).append('\n');
            }
            ((TextView) holder.itemView.findViewById(R.id.name)).setText(track.name);
            ((TextView) holder.itemView.findViewById(R.id.clips)).setText(clips.toString().trim());
            holder.itemView.setActivated(position == selectedPosition);
            // Muted tracks, or every track under master mute, draw at 40% opacity.
            holder.itemView.setAlpha(track.muted || multiTrack.isMasterMuted() ? 0.4f : 1f);
        }
    }

    /** A track's options, in a popup under it. */
    final class TrackOptionsMenu implements View.OnClickListener, PopupWindow.OnDismissListener {

        final PopupWindow popupWindow;
        private final int track;

        TrackOptionsMenu(View anchor, int track) {
            this.track = track;
            View content = LayoutInflater.from(getContext()).inflate(R.layout.popup_track_options, null);
            TextView mute = (TextView) content.findViewById(R.id.muteTrack);
            mute.setText(multiTrack.getTrack(track).muted ? R.string.audio_editor_unmute_track
                    : R.string.audio_editor_mute_track);
            mute.setOnClickListener(this);
            content.findViewById(R.id.clearTrack).setOnClickListener(this);
            // Focusable, so the popup takes touches and Back while open; onDismiss clears the
            // selection however it closes.
            popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setOnDismissListener(this);
            popupWindow.showAsDropDown(anchor);
        }

        @Override
        public void onClick(View v) {
            MultiTrack.Track selected = multiTrack.getTrack(track);
            if (v.getId() == R.id.muteTrack) {
                // The popup has only mute and clear entries, so any other view clears the track.
                selected.muted = !selected.muted;
            } else {
                selected.clips.clear();
            }
            // Dismissing runs onDismiss, whose selection reset rebinds every row, so the changed
            // track redraws without a separate notify.
            popupWindow.dismiss();
            listener.onAudioTracksChanged();
        }

        @Override
        public void onDismiss() {
            tracksAdapter.setSelectedPosition(-1);
        }
    }
}
