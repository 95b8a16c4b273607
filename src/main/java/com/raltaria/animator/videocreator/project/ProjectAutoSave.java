package com.raltaria.animator.videocreator.project;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltaria.animator.videocreator.StageActivity;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Saves the open project's state into its row. On the main thread, each kind of change is a
 * message sent with a delay, so that quick changes make one save, and is kept in pendingUpdates
 * until it is saved: 101 the tools, 102 the layers, 103 the audio tracks. A save is an
 * UpdateRequest sent to workerHandler as message 200, which writes it; 201 stops the worker.
 */
public class ProjectAutoSave extends Handler {

    /** Values to write into a project's row. */
    public static class UpdateRequest {

        public long projectId;
        public ContentValues values;
    }

    /** Writes update requests on its own thread. */
    public class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                UpdateRequest request = (UpdateRequest) msg.obj;
                context.getContentResolver().update(ContentUris.withAppendedId(ProjectsTable.CONTENT_URI,
                        request.projectId), request.values, null, null);
            } else if (msg.what == 201) {
                getLooper().quit();
            }
        }
    }

    private static final long LAYERS_SAVE_DELAY = 1000;

    /** Used on the main thread only. */
    public final Set<Integer> pendingUpdates = new LinkedHashSet<>();
    public long projectId;
    /** null until the stage starts the worker, and again once it stops it. */
    public WorkerHandler workerHandler;
    private final Context context;

    public ProjectAutoSave(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    public void onLayersChanged() {
        removeMessages(102);
        sendEmptyMessageDelayed(102, LAYERS_SAVE_DELAY);
        pendingUpdates.add(102);
    }

    /** Saves every pending update now, in one request. */
    public void saveNow() {
        UpdateRequest request = newRequest();
        for (Integer update : pendingUpdates) {
            removeMessages(update);
            putPendingValues(update, request.values);
        }
        pendingUpdates.clear();
        send(request);
    }

    @Override
    public void handleMessage(Message msg) {
        if (pendingUpdates.remove(msg.what)) {
            UpdateRequest request = newRequest();
            putPendingValues(msg.what, request.values);
            send(request);
        }
    }

    /** Puts the columns that the update updateId saves into values. */
    public void putPendingValues(int updateId, ContentValues values) {
        StageActivity stage = (StageActivity) context;
        if (updateId == 101) {
            values.put(ProjectsTable.TOOLS_STATE, stage.canvasView.getToolManager().getState());
        } else if (updateId == 102) {
            values.put(ProjectsTable.LAYERS_STATE, stage.layersManager.getState());
        } else if (updateId == 103) {
            values.put(ProjectsTable.TRACKS_STATE, stage.multiTrack.getState());
        }
    }

    private UpdateRequest newRequest() {
        UpdateRequest request = new UpdateRequest();
        request.projectId = projectId;
        request.values = new ContentValues();
        return request;
    }

    private void send(UpdateRequest request) {
        if (workerHandler != null && request.values.size() > 0) {
            workerHandler.obtainMessage(200, request).sendToTarget();
        }
    }
}
