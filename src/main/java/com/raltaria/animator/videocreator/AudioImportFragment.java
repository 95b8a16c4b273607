/*
 * A single button toggles a microphone take, asking for the record permission first when it is
 * missing. Starting creates an AudioRecord at 44100 Hz mono 16-bit and a writer thread. The thread
 * streams raw samples into a timestamped cache file behind a 44-byte placeholder, then fills in
 * the WAV header when the take ends. Stopping, from the button or from onPause, clears the shared
 * flag, waits for the writer and frees the recorder. It then either deletes the file and warns, or
 * hands the path to the host's Listener.
 */
package com.raltaria.animator.videocreator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.util.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records a sample from the microphone into a 16-bit mono PCM WAV file in the cache folder. The
 * button starts and stops a take; a stopped take goes to the activity's Listener.
 */
public class AudioImportFragment extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the host activity, which stopRecording casts to it.
     */
    public interface Listener {
        /** sampleSource: the MediaRecorder.AudioSource recorded from. */
        void onAudioRecorded(String filename, int sampleSource);
    }

    private static final int SAMPLE_RATE = 44100;
    /**
     * Size of the canonical PCM WAV header: the RIFF, fmt and data chunk headers together.
     */
    private static final int HEADER_SIZE = 44;

    private Button recordButton;
    private AudioRecord recorder;
    private Thread writer;
    private File file;
    /**
     * Set on the UI thread and read by the writer thread, hence volatile; clearing recording ends
     * the writer's loop.
     */
    private volatile boolean recording;
    private volatile boolean failed;

    public static AudioImportFragment newInstance() {
        return new AudioImportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_import, container, false);
        recordButton = (Button) view.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (recording) {
            stopRecording();
        } else if (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
            startRecording();
        } else {
            // Request code 0. The result handler ignores the code and starts recording if the
            // first result is a grant.
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
            startRecording();
        }
    }

    /** Leaving the screen ends the take. */
    @Override
    public void onPause() {
        super.onPause();
        if (recording) {
            stopRecording();
        }
    }

    private void startRecording() {
        // The smallest buffer the device accepts for this format; the writer reads in chunks of
        // this size.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A recorder that failed to initialise is released at once, and no file or thread is
        // created.
        if (AudioRecord.STATE_INITIALIZED != recorder.getState()) {
            recorder.release();
            MessageUtils.showToast(R.string.toast_warn_record_audio_failed);
            return;
        }
        file = new File(getContext().getCacheDir(), "recording_" + System.currentTimeMillis() + ".wav");
        // Both flags are set before the thread starts, so its loop sees recording as true and no
        // earlier failure carries over.
        failed = false;
        recording = true;
        recorder.startRecording();
        writer = new Thread("AudioRecorder") {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // The header goes in last, when the data's size is known.
                    out.write(new byte[HEADER_SIZE]);
                    // A negative read is an error code and ends the loop. recording then stays
                    // true, so the take still ends through the next stop.
                    for (int read; recording && (read = recorder.read(buffer, 0, bufferSize)) >= 0; ) {
                        out.write(buffer, 0, read);
                    }
                    // Everything past the placeholder is sample data: one second gives 44100 * 2 =
                    // 88200 bytes.
                    int dataSize = (int) out.length() - HEADER_SIZE;
                    out.seek(0);
                    // The RIFF size is the file length minus 8: 36 + 88200 = 88236 for one second.
                    // Then come PCM format 1, one channel, 44100 Hz, 88200 bytes per second,
                    // 2-byte blocks, 16 bits, and the data size.
                    out.write(ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                            .put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".getBytes())
                            .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                            .put("data".getBytes()).putInt(dataSize).array());
                } catch (IOException e) {
                    failed = true;
                }
            }
        };
        writer.start();
        recordButton.setText(R.string.audio_record_stop);
    }

    private void stopRecording() {
        recording = false;
        try {
            // Waits for the writer so the header is written and the recorder is no longer read
            // before it is stopped. An interrupt is re-flagged and stopping continues.
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recordButton.setText(R.string.audio_record_start);
        if (failed) {
            file.delete();
            MessageUtils.showToast(R.string.toast_warn_record_audio_failed);
        } else {
            ((Listener) getActivity()).onAudioRecorded(file.getPath(), MediaRecorder.AudioSource.MIC);
        }
    }
}
