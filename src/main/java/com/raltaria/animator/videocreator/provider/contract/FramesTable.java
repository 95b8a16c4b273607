package com.raltaria.animator.videocreator.provider.contract;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.raltaria.animator.videocreator.provider.ProjectsProvider;

/**
 * The frames of the projects: their columns, and the queries the app makes of them.
 */
public class FramesTable {

    public static final Uri CONTENT_URI = Uri.parse("content://" + ProjectsProvider.AUTHORITY + "/frames");

    /** The frame id, the name of its image files. */
    public static final String _ID = "_id";
    public static final String PROJECT_ID = "projectId";
    /** The frame's place in the timeline, from 0. */
    public static final String FRAME_NUMBER = "frameNumber";
    /** 0 for a frame of the table; 1 for a placeholder that FramesCursorLoader adds. */
    public static final String TYPE = "type";

    /** The frame at frameNumber, or 0 when there is none. */
    public static long getFrameId(Context context, long projectId, int frameNumber) {
        try (Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[]{_ID},
                PROJECT_ID + "=? AND " + FRAME_NUMBER + "=?",
                new String[]{String.valueOf(projectId), String.valueOf(frameNumber)}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * A project's frames; no columns means all of them. ordered: in timeline order, else in any
     * order.
     */
    public static Cursor query(Context context, String[] columns, long projectId, boolean ordered) {
        return context.getContentResolver().query(CONTENT_URI, columns, PROJECT_ID + "=?",
                new String[]{String.valueOf(projectId)}, ordered ? FRAME_NUMBER : null);
    }

    /**
     * Inserts an empty frame at frameNumber (at the end when it is -1), moving the frames from
     * there on one place forward. Returns its id, or -1.
     */
    public static long insert(Context context, long projectId, int frameNumber) {
        ContentValues values = new ContentValues();
        values.put(PROJECT_ID, projectId);
        values.put(FRAME_NUMBER, frameNumber);
        Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }
}
