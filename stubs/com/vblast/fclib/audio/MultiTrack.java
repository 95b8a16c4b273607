/*
 * Stands in for com.vblast.fclib.audio.MultiTrack of fclib, the app's native drawing and audio
 * library, which no registry serves. Tracks, clips, lengths and the state string work here; sound
 * output is a device, and acquireAudioResources, releaseAudioResources and seek are a plain
 * stand-in that only records the call.
 */
package com.vblast.fclib.audio;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A project's audio tracks, each holding clips placed on a 44100 Hz timeline, counted in samples.
 * Shared by reference counting: it starts with one reference and is emptied when the last one is
 * released. The state string is JSON: {"masterMuted":false,"tracks":[{"name":"Track 1",
 * "muted":false,"clips":[{"file":"/path/a.wav","start":0,"length":44100}]},...]}.
 */
public class MultiTrack {

    public static class Clip {
        public final String file;
        public final long start;
        public final long length;

        public Clip(String file, long start, long length) {
            this.file = file;
            this.start = start;
            this.length = length;
        }
    }

    public static class Track {
        public final String name;
        public boolean muted;
        public final List<Clip> clips = new ArrayList<>();

        Track(String name) {
            this.name = name;
        }
    }

    private static final String TAG = "MultiTrack";

    private final List<Track> tracks = new ArrayList<>();
    private int references = 1;
    private boolean masterMuted;
    private long projectId;
    private int sampleRate;
    private int channels;
    private int bufferSize;
    private boolean audioResourcesAcquired;
    private long positionUs;

    /** Sets up the output; false on values it cannot play. */
    public synchronized boolean prepare(int sampleRate, int channels, int bufferSize) {
        if (sampleRate <= 0 || channels < 1 || channels > 2 || bufferSize <= 0) {
            return false;
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bufferSize = bufferSize;
        return true;
    }

    public synchronized void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public synchronized MultiTrack acquireReference() {
        references++;
        return this;
    }

    public synchronized void releaseReference() {
        if (--references == 0) {
            releaseAudioResources();
            tracks.clear();
        }
    }

    public synchronized void acquireAudioResources() {
        audioResourcesAcquired = true;
    }

    public synchronized void releaseAudioResources() {
        audioResourcesAcquired = false;
    }

    /** scrub: a short piece at the position sounds, as when dragging the timeline. */
    public synchronized void seek(long positionUs, boolean scrub) {
        this.positionUs = positionUs;
    }

    public synchronized boolean isMasterMuted() {
        return masterMuted;
    }

    public synchronized void setMasterMuted(boolean muted) {
        masterMuted = muted;
    }

    /** Replaces the tracks with those of a state string; a missing or unreadable one gives none. */
    public synchronized void loadState(String state) {
        tracks.clear();
        masterMuted = false;
        if (TextUtils.isEmpty(state)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(state);
            JSONArray list = json.getJSONArray("tracks");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Track track = new Track(item.getString("name"));
                track.muted = item.optBoolean("muted");
                JSONArray clips = item.getJSONArray("clips");
                for (int c = 0; c < clips.length(); c++) {
                    JSONObject clip = clips.getJSONObject(c);
                    track.clips.add(new Clip(clip.getString("file"), clip.getLong("start"), clip.getLong("length")));
                }
                tracks.add(track);
            }
            masterMuted = json.optBoolean("masterMuted");
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable tracks state", e);
            tracks.clear();
        }
    }

    /** The state string that loadState reads back. */
    public synchronized String getState() {
        try {
            JSONArray list = new JSONArray();
            for (Track track : tracks) {
                JSONArray clips = new JSONArray();
                for (Clip clip : track.clips) {
                    clips.put(new JSONObject().put("file", clip.file).put("start", clip.start)
                            .put("length", clip.length));
                }
                list.put(new JSONObject().put("name", track.name).put("muted", track.muted)
                        .put("clips", clips));
            }
            return new JSONObject().put("masterMuted", masterMuted).put("tracks", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int getTracksCount() {
        return tracks.size();
    }

    public synchronized Track getTrack(int index) {
        return tracks.get(index);
    }

    /** Adds an empty track on top; false once the last reference is released. */
    public synchronized boolean addTrack(String name) {
        if (references <= 0) {
            return false;
        }
        tracks.add(new Track(name));
        return true;
    }

    /** true when the tracks hold no sound. */
    public synchronized boolean isEmpty() {
        return getEnd(true) == 0;
    }

    /** Samples up to the end of the last clip of the tracks not muted: what plays. */
    public synchronized long getDuration() {
        return getEnd(false);
    }

    /** Samples up to the end of the last clip of any track, muted or not. */
    public synchronized long getMaxDuration() {
        return getEnd(true);
    }

    private long getEnd(boolean withMuted) {
        long end = 0;
        for (Track track : tracks) {
            for (int i = 0; i < track.clips.size() && (withMuted || !track.muted); i++) {
                Clip clip = track.clips.get(i);
                end = Math.max(end, clip.start + clip.length);
            }
        }
        return end;
    }

    /** The frames needed to show duration samples at fps, rounded up. */
    public static int getFrameCountFromAudioDuration(long duration, int sampleRate, int fps) {
        return (int) ((duration * fps + sampleRate - 1) / sampleRate);
    }
}
