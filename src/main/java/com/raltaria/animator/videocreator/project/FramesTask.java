package com.raltaria.animator.videocreator.project;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.clipboard.Clipboard;
import com.raltaria.animator.videocreator.clipboard.FrameClipboardItem;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.vblast.fclib.io.FramesManager;

import java.io.File;

/**
 * Changes a project's frames in the background, rows and image files together, behind a progress
 * dialog, then reports 0, or -1 when a change failed. Layer ids are in layer order, bottom first;
 * imageFormat is the project's, 0 (PNG), the format the images are written in.
 */
public class FramesTask extends AsyncTask<FramesTask.Request, Void, Integer> {

    public interface Listener {

        void onTaskComplete(int result);
    }

    /** One change to the frames. */
    public abstract static class Request {

        /** 0, or -1 when it failed. */
        abstract int run();
    }

    /** Removes frames (the values of frames are their ids) and, with deleteFiles, their images. */
    public static class RemoveFramesRequest extends Request {

        private final Context context;
        private final long projectId;
        private final SparseArray<Long> frames;
        private final boolean deleteFiles;

        public RemoveFramesRequest(Context context, long projectId, SparseArray<Long> frames,
                boolean deleteFiles) {
            this.context = context;
            this.projectId = projectId;
            this.frames = frames;
            this.deleteFiles = deleteFiles;
        }

        @Override
        int run() {
            File projectDir = getProjectDir(context, projectId);
            int result = 0;
            for (int i = 0; i < frames.size(); i++) {
                if (!removeFrame(context, deleteFiles ? projectDir : null, frames.valueAt(i))) {
                    result = -1;
                }
            }
            return result;
        }
    }

    public final Context context;
    /** null when the task runs without one. */
    public ProgressDialog progressDialog;
    private final Listener listener;

    /** silent: without a progress dialog. */
    public FramesTask(Context context, Listener listener, boolean silent) {
        this.context = context;
        this.listener = listener;
        if (!silent) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.dialog_progress_frames));
        }
    }

    /** Inserts an empty frame at position. */
    public void insertFrame(final long projectId, final int position) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, new Request() {
            @Override
            int run() {
                return FramesTable.insert(context, projectId, position) > 0 ? 0 : -1;
            }
        });
    }

    /** Inserts a frame at position with the item's images, the item's image i on layerIds[i]. */
    public void pasteFrame(final long projectId, final int position, final int[] layerIds, int imageFormat,
            FrameClipboardItem item) {
        final Bitmap[] images = (Bitmap[]) item.getData();
        executeOnExecutor(THREAD_POOL_EXECUTOR, new Request() {
            @Override
            int run() {
                File projectDir = getProjectDir(context, projectId);
                long frameId = projectDir == null ? -1 : FramesTable.insert(context, projectId, position);
                if (frameId <= 0) {
                    return -1;
                }
                for (int i = 0; i < layerIds.length && i < images.length; i++) {
                    if (images[i] != null && !FramesManager.writeImage(FramesManager.getImageFile(
                            ProjectFiles.getLayerDir(projectDir, layerIds[i]), frameId), images[i])) {
                        removeFrame(context, projectDir, frameId);
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    /** Puts the first of frames (the values are frame ids) into the clipboard with its images. */
    public void copyFrames(final long projectId, final SparseArray<Long> frames, final int[] layerIds,
            int imageFormat) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, new Request() {
            @Override
            int run() {
                File projectDir = getProjectDir(context, projectId);
                if (projectDir == null) {
                    return -1;
                }
                Bitmap[] images = new Bitmap[layerIds.length];
                for (int i = 0; i < images.length; i++) {
                    images[i] = FramesManager.decode(FramesManager.getImageFile(
                            ProjectFiles.getLayerDir(projectDir, layerIds[i]), frames.valueAt(0)));
                }
                Clipboard.setItem(new FrameClipboardItem(images));
                return 0;
            }
        });
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(Request... requests) {
        int result = 0;
        for (Request request : requests) {
            if (request.run() != 0) {
                result = -1;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        listener.onTaskComplete(result);
    }

    /** null when storage can't be used. */
    private static File getProjectDir(Context context, long projectId) {
        File projectsDir = ProjectFiles.getProjectsDir(context);
        return projectsDir == null ? null : ProjectFiles.getProjectDir(projectsDir, projectId);
    }

    /** Removes the frame's row, then, with a projectDir, its image on every layer. */
    public static boolean removeFrame(Context context, File projectDir, long frameId) {
        if (context.getContentResolver().delete(ContentUris.withAppendedId(FramesTable.CONTENT_URI, frameId),
                null, null) == 0) {
            return false;
        }
        File[] layerDirs = projectDir == null ? null : FramesManager.getLayersDir(projectDir).listFiles();
        if (layerDirs != null) {
            for (File layerDir : layerDirs) {
                FramesManager.getImageFile(layerDir, frameId).delete();
            }
        }
        return true;
    }
}
