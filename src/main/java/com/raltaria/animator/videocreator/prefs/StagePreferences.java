/*
 * Static accessors over the default shared preferences, reached through the App context, each
 * reading or writing fixed keys. The onion and grid settings objects start with their
 * constructors' values, and any key never saved keeps that value when read. Plain setters save in
 * the background, while the save methods let the caller choose.
 */
package com.raltaria.animator.videocreator.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltaria.animator.videocreator.App;
import com.raltaria.animator.videocreator.canvas.settings.GridSettings;
import com.vblast.fclib.canvas.OnionSettings;

/**
 * The stage's settings that hold for every project, in the default shared preferences. A true
 * defaults argument gives the default settings instead of the saved ones; a true commit saves at
 * once instead of in the background.
 */
public class StagePreferences {

    /** 1 a new frame, 2 paste the clipboard as a new frame, anything else insert at the end. */
    public static int getAddFrameBehavior() {
        // 0 when never saved, which falls to inserting at the end.
        return getPreferences().getInt("add_frame_behavior", 0);
    }

    public static void setAddFrameBehavior(int behavior) {
        getPreferences().edit().putInt("add_frame_behavior", behavior).apply();
    }

    public static boolean isOnionEnabled(boolean defValue) {
        // defValue applies only while the key has never been saved.
        return getPreferences().getBoolean("onion_enabled", defValue);
    }

    public static void setOnionEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("onion_enabled", enabled).apply();
    }

    public static OnionSettings getOnionSettings(boolean defaults) {
        OnionSettings settings = new OnionSettings();
        // With defaults set, the preferences are not read at all.
        if (!defaults) {
            SharedPreferences prefs = getPreferences();
            settings.framesBefore = prefs.getInt("onion_frames_before", settings.framesBefore);
            settings.framesAfter = prefs.getInt("onion_frames_after", settings.framesAfter);
            settings.opacity = prefs.getFloat("onion_opacity", settings.opacity);
            settings.traditionalColorEnabled = prefs.getBoolean("onion_traditional_color",
                    settings.traditionalColorEnabled);
        }
        return settings;
    }

    public static void saveOnionSettings(OnionSettings settings, boolean commit) {
        // All four fields go into one editor, so they are saved together.
        save(getPreferences().edit().putInt("onion_frames_before", settings.framesBefore)
                .putInt("onion_frames_after", settings.framesAfter)
                .putFloat("onion_opacity", settings.opacity)
                .putBoolean("onion_traditional_color", settings.traditionalColorEnabled), commit);
    }

    public static boolean isGridEnabled(boolean defValue) {
        return getPreferences().getBoolean("grid_enabled", defValue);
    }

    public static void setGridEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("grid_enabled", enabled).apply();
    }

    public static GridSettings getGridSettings(boolean defaults) {
        GridSettings settings = new GridSettings();
        if (!defaults) {
            SharedPreferences prefs = getPreferences();
            // Each field falls back to the value it was constructed with.
            settings.opacity = prefs.getFloat("grid_opacity", settings.opacity);
            settings.hSpacing = prefs.getInt("grid_h_spacing", settings.hSpacing);
            settings.vSpacing = prefs.getInt("grid_v_spacing", settings.vSpacing);
        }
        return settings;
    }

    public static void saveGridSettings(GridSettings settings, boolean commit) {
        // The three grid fields are saved together in one editor.
        save(getPreferences().edit().putFloat("grid_opacity", settings.opacity)
                .putInt("grid_h_spacing", settings.hSpacing)
                .putInt("grid_v_spacing", settings.vSpacing), commit);
    }

    private static SharedPreferences getPreferences() {
        // Fetched on every call, so no instance is held between calls.
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            // commit writes to disk before returning, and its success result is ignored; apply
            // updates memory at once and writes later.
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
