/*
 * Stores projects and frames in SQLite, opened lazily through DatabaseHelper, and routes each URI
 * through match() so unknown URIs fail before any database work. Single-row URIs are turned into
 * an _id match for queries and are the only form update and delete accept. A frame insert counts
 * the project's frames, shifts the later ones and inserts the row inside one transaction, so frame
 * numbers stay contiguous from 0. Writes that change something notify observers of the URI they
 * were given.
 */
package com.raltaria.animator.videocreator.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The projects database: a row per project and a row per frame. A project's frames are numbered
 * 0, 1, 2... in timeline order, and inserting or deleting a frame renumbers the frames after it.
 * URIs: content://AUTHORITY/projects and /projects/ID, /frames and /frames/ID.
 */
public class ProjectsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.animationmaker.animationcreator.cartoon.creator.provider";

    private static final int PROJECTS = 1;
    private static final int PROJECT = 2;
    private static final int FRAMES = 3;
    private static final int FRAME = 4;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "projects", PROJECTS);
        matcher.addURI(AUTHORITY, "projects/#", PROJECT);
        matcher.addURI(AUTHORITY, "frames", FRAMES);
        matcher.addURI(AUTHORITY, "frames/#", FRAME);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        // The caller's selection and arguments are replaced by the id from the path, so /frames/42
        // always reads just _id=42.
        if (match == PROJECT || match == FRAME) {
            selection = "_id=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return helper.getReadableDatabase().query(getTable(match), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /** A frame goes in at its frameNumber, or at the end when that is missing or past the end. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        if (match == FRAMES) {
            String[] project = {values.getAsString("projectId")};
            db.beginTransaction();
            try {
                // Counting inside the transaction keeps the count, the shift and the insert
                // consistent. With frames 0, 1 and 2, frameNumber 5 becomes 3 and nothing shifts;
                // frameNumber 1 moves frames 1 and 2 to 2 and 3.
                long count = DatabaseUtils.queryNumEntries(db, "frames", "projectId=?", project);
                Integer number = values.getAsInteger("frameNumber");
                if (number == null || number < 0 || number > count) {
                    values.put("frameNumber", count);
                }
                // The shift runs before the insert so that the new row is not moved along with the
                // others.
                db.execSQL("UPDATE frames SET frameNumber = frameNumber + 1 WHERE projectId = ? AND frameNumber >= ?",
                        new Object[]{project[0], values.getAsInteger("frameNumber")});
                id = db.insert("frames", null, values);
                // Without this call, endTransaction rolls the shift back, so a failed insert
                // leaves the numbering as it was.
                if (id > 0) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
        } else if (match == PROJECTS) {
            id = db.insert("projects", null, values);
        } else {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // A failed insert returns null and notifies no one.
        if (id <= 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only a single project's row can be updated; the selection arguments are ignored.
        if (match(uri) != PROJECT) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        int count = helper.getWritableDatabase().update("projects", values, "_id=?",
                new String[]{uri.getLastPathSegment()});
        // Observers are notified even when no row matched the id.
        notifyChange(uri);
        return count;
    }

    /** Deletes a frame and moves the frames after it one place back. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) != FRAME) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        String[] id = {uri.getLastPathSegment()};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        // The frame's project and number are read before the delete, because the renumbering needs
        // them. Deleting number 1 of frames 0 to 3 moves 2 and 3 to 1 and 2.
        try (Cursor frame = db.query("frames", new String[]{"projectId", "frameNumber"}, "_id=?", id,
                null, null, null)) {
            if (!frame.moveToFirst()) {
                // Returning here ends the transaction without marking it successful, so nothing
                // changes and no one is notified.
                return 0;
            }
            db.delete("frames", "_id=?", id);
            db.execSQL("UPDATE frames SET frameNumber = frameNumber - 1 WHERE projectId = ? AND frameNumber > ?",
                    new Object[]{frame.getLong(0), frame.getInt(1)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private static int match(Uri uri) {
        int match = matcher.match(uri);
        // Throwing here matters because getTable maps every non-project match to frames.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return match;
    }

    private static String getTable(int match) {
        // PROJECTS and PROJECT read the projects table; FRAMES and FRAME read frames.
        return match == PROJECTS || match == PROJECT ? "projects" : "frames";
    }

    private void notifyChange(Uri uri) {
        // Observers hear of the exact URI used: /frames for a frame insert, /frames/ID for a
        // delete, /projects/ID for an update.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "projects.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " canvasWidth INTEGER, canvasHeight INTEGER, fps INTEGER, format INTEGER DEFAULT 0,"
                    + " activeFrameNumber INTEGER DEFAULT 0, toolsState TEXT, layersState TEXT, tracksState TEXT)");
            // Frame ids name the frames' image files, so AUTOINCREMENT never gives one twice.
            db.execSQL("CREATE TABLE frames (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " projectId INTEGER NOT NULL, frameNumber INTEGER NOT NULL, type INTEGER DEFAULT 0)");
            // The index covers the projectId filters together with the frameNumber ordering and
            // ranges that queries and renumbering use.
            db.execSQL("CREATE INDEX frames_project ON frames (projectId, frameNumber)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
