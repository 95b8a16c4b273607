package com.raltaria.animator.videocreator.provider.contract;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.raltaria.animator.videocreator.provider.ProjectsProvider;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.vblast.fclib.io.FramesManager;

import java.io.File;

/**
 * The projects: the query the stage makes, and the creation of a new project. Columns: _id, name,
 * canvasWidth, canvasHeight, fps, format (the frames' image file format: 0, PNG),
 * activeFrameNumber, and the state strings toolsState, layersState and tracksState.
 */
public class ProjectsTable {

    public static final Uri CONTENT_URI = Uri.parse("content://" + ProjectsProvider.AUTHORITY + "/projects");

    public static final String NAME = "name";
    public static final String CANVAS_WIDTH = "canvasWidth";
    public static final String CANVAS_HEIGHT = "canvasHeight";
    public static final String FPS = "fps";
    public static final String TOOLS_STATE = "toolsState";
    public static final String LAYERS_STATE = "layersState";
    public static final String TRACKS_STATE = "tracksState";

    /** The project's row with the columns asked for, or null. */
    public static Cursor query(Context context, long projectId, String[] columns) {
        return context.getContentResolver().query(ContentUris.withAppendedId(CONTENT_URI, projectId),
                columns, null, null, null);
    }

    /**
     * Creates a project: its row with one empty frame, and its folder with a white background of
     * the canvas size. Returns its id, or -1 when storage can't be used or a write fails.
     */
    public static long create(Context context, String name, int canvasWidth, int canvasHeight, int fps) {
        File projectsDir = ProjectFiles.getProjectsDir(context);
        if (projectsDir == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(CANVAS_WIDTH, canvasWidth);
        values.put(CANVAS_HEIGHT, canvasHeight);
        values.put(FPS, fps);
        Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
        if (uri == null) {
            return -1;
        }
        long projectId = ContentUris.parseId(uri);
        Bitmap background = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        File projectDir = ProjectFiles.getProjectDir(projectsDir, projectId);
        boolean written = FramesManager.writeImage(ProjectFiles.getBackgroundFile(projectDir, 0), background);
        // The layers' folders go here; a video import moves its frames in as a new layer folder.
        FramesManager.getLayersDir(projectDir).mkdirs();
        background.recycle();
        return written && FramesTable.insert(context, projectId, 0) > 0 ? projectId : -1;
    }
}
