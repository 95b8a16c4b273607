/*
 * Stands in for com.vblast.fclib.audio.AudioTranscoder of fclib, the app's native drawing and audio
 * library, which no registry serves. This replacement reads PCM WAV files only, and writes PCM WAV
 * in the input's own sample format.
 */
package com.vblast.fclib.audio;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies the part of an audio file between two trim positions into a new WAV file, on a worker
 * thread. The listener hears of progress and of the end on the main thread; a cancelled job
 * deletes its output and reports nothing.
 */
public class AudioTranscoder {

    /** What to write. Trim positions count sample frames of the input; the end is exclusive. */
    public static class OutputSpecs {

        /** The RIFF INFO id of the title: setMetadata keys are four-letter INFO ids. */
        public static final String TITLE_META = "INAM";

        String outputFile;
        long trimStart;
        long trimEnd = Long.MAX_VALUE;
        final Map<String, String> metadata = new LinkedHashMap<>();

        public void setOutputFile(String path) {
            outputFile = path;
        }

        public void setTrimStartPosition(long position) {
            trimStart = position;
        }

        public void setTrimEndPosition(long position) {
            trimEnd = position;
        }

        public void setMetadata(String key, String value) {
            metadata.put(key, value);
        }
    }

    /** Called on the main thread. progress: 0 to 100; error: 0, or a code of startTranscoding. */
    public interface AudioTranscoderListener {

        void onTranscodingProgress(int progress);

        void onTranscodingFinished(int error);
    }

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioTranscoderListener listener;
    private String inputFile;
    private Thread worker;
    private volatile boolean cancelled;
    private int channels;
    private int sampleRate;
    private int blockAlign;
    private int bitsPerSample;
    private long dataStart;
    private long frameCount;

    public void setAudioTranscoderListener(AudioTranscoderListener listener) {
        this.listener = listener;
    }

    public void setInputFile(String path) {
        inputFile = path;
    }

    /**
     * Checks the input and starts writing. Returns 0 when started; -43 when the input cannot be
     * opened; -21 when it is not a RIFF WAVE file, -35 when it is not PCM, -54 for a sample size or
     * channel count it cannot copy, -55 when its fmt or data chunk is missing (the unsupported
     * formats); -3 when the trim range is empty; -4 while a job runs. A job that fails to write
     * ends with -1.
     */
    public synchronized int startTranscoding(final OutputSpecs specs) {
        if (worker != null && worker.isAlive()) {
            return -4;
        }
        final RandomAccessFile in;
        try {
            in = new RandomAccessFile(inputFile, "r");
        } catch (IOException | NullPointerException e) {
            return -43;
        }
        int error = readHeader(in);
        final long first = Math.max(0, Math.min(specs.trimStart, frameCount));
        final long end = Math.max(first, Math.min(specs.trimEnd, frameCount));
        if (error == 0 && end == first) {
            error = -3;
        }
        if (error != 0) {
            close(in);
            return error;
        }
        cancelled = false;
        worker = new Thread("AudioTranscoder") {
            @Override
            public void run() {
                File output = new File(specs.outputFile);
                int result = 0;
                try {
                    write(in, output, specs.metadata, first, end);
                } catch (IOException e) {
                    result = -1;
                } finally {
                    close(in);
                }
                if (cancelled || result != 0) {
                    output.delete();
                }
                if (!cancelled) {
                    post(-1, result);
                }
            }
        };
        worker.start();
        return 0;
    }

    /**
     * The length in sample frames of a file that startTranscoding takes, or the code it would
     * return for the file.
     */
    public static long getFrameCount(String path) {
        AudioTranscoder reader = new AudioTranscoder();
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            int error = reader.readHeader(in);
            return error != 0 ? error : reader.frameCount;
        } catch (IOException e) {
            return -43;
        }
    }

    /** Stops a running job; its output is deleted. */
    public void cancelTranscoding() {
        cancelled = true;
    }

    private int readHeader(RandomAccessFile in) {
        try {
            if (in.length() < 12 || !"RIFF".equals(readId(in)) || in.skipBytes(4) < 4
                    || !"WAVE".equals(readId(in))) {
                return -21;
            }
            boolean hasFormat = false;
            while (true) {
                String id = readId(in);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                long next = in.getFilePointer() + size + (size & 1);
                if ("fmt ".equals(id)) {
                    if (Short.reverseBytes(in.readShort()) != 1) {
                        return -35;
                    }
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    in.readInt();
                    blockAlign = Short.reverseBytes(in.readShort());
                    bitsPerSample = Short.reverseBytes(in.readShort());
                    if (channels < 1 || bitsPerSample % 8 != 0 || bitsPerSample < 8 || bitsPerSample > 32
                            || blockAlign != channels * bitsPerSample / 8) {
                        return -54;
                    }
                    hasFormat = true;
                } else if ("data".equals(id)) {
                    if (!hasFormat) {
                        return -55;
                    }
                    dataStart = in.getFilePointer();
                    frameCount = Math.min(size, in.length() - dataStart) / blockAlign;
                    return 0;
                }
                in.seek(next);
            }
        } catch (IOException e) {
            // Ran out of file before a data chunk.
            return -55;
        }
    }

    private static String readId(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, ASCII);
    }

    private void write(RandomAccessFile in, File output, Map<String, String> metadata, long first, long end)
            throws IOException {
        int infoSize = 0;
        for (String value : metadata.values()) {
            infoSize += 8 + (value.getBytes("UTF-8").length + 2) / 2 * 2;
        }
        long dataSize = (end - first) * blockAlign;
        int headerSize = 36 + (infoSize > 0 ? 12 + infoSize : 0) + 8;
        ByteBuffer header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(ASCII)).putInt((int) (headerSize - 8 + dataSize + (dataSize & 1)))
                .put("WAVE".getBytes(ASCII)).put("fmt ".getBytes(ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample);
        if (infoSize > 0) {
            header.put("LIST".getBytes(ASCII)).putInt(4 + infoSize).put("INFO".getBytes(ASCII));
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                byte[] text = entry.getValue().getBytes("UTF-8");
                header.put(entry.getKey().getBytes(ASCII)).putInt(text.length + 1).put(text).put((byte) 0);
                if ((text.length & 1) == 0) {
                    header.put((byte) 0);
                }
            }
        }
        header.put("data".getBytes(ASCII)).putInt((int) dataSize);
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(header.array());
            in.seek(dataStart + first * blockAlign);
            byte[] buffer = new byte[64 * 1024];
            int progress = -1;
            for (long done = 0; done < dataSize && !cancelled; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, dataSize - done));
                if (read < 0) {
                    throw new IOException("Input ended early");
                }
                out.write(buffer, 0, read);
                done += read;
                if (progress != (int) (100 * done / dataSize)) {
                    progress = (int) (100 * done / dataSize);
                    post(progress, 0);
                }
            }
            if ((dataSize & 1) == 1) {
                out.write(0);
            }
        }
    }

    /** Sends progress, or the end when progress is -1. */
    private void post(final int progress, final int error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioTranscoderListener target = listener;
                if (target == null || cancelled) {
                    return;
                }
                if (progress < 0) {
                    target.onTranscodingFinished(error);
                } else {
                    target.onTranscodingProgress(progress);
                }
            }
        });
    }

    private static void close(RandomAccessFile in) {
        try {
            in.close();
        } catch (IOException e) {
            // Nothing was written through it.
        }
    }
}
