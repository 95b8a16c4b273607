/*
 * Shows a progress screen and a scale-type dialog. Cancelling the dialog finishes the activity;
 * choosing a type starts the import on a pool thread. The worker reads the project's canvas size
 * and fps and walks the video one project frame at a time. For each frame it reuses the existing
 * frame id or inserts a new frame row, then writes the scaled image into a fresh temp folder,
 * named by frame id. If nothing was written or a runtime error occurred, the inserted frames are
 * removed and the folder deleted; otherwise the folder's path is returned as the activity result.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.dialog.ScaleTypeDialog;
import com.raltaria.animator.videocreator.project.FramesTask;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.util.FileUtil;
import com.vblast.fclib.io.FramesManager;

import java.io.File;
import java.io.IOException;

/**
 * Imports a video into a project: takes its frames at the project's fps, scales each into the
 * canvas by fit or crop, and writes it as FRAME_ID.png, for the project's frames in order, into a
 * new folder, adding frames when the video is longer. The folder, in RESULT_OUTPUT_DIR, is ready
 * to become a new layer's folder.
 */
public class ActivityImportVideo extends AppCompatActivity implements ScaleTypeDialog.ScaleTypeListener {

    /**
     * Result extra key for the path of the folder of written images; it is set only when at least
     * one image was written.
     */
    public static final String RESULT_OUTPUT_DIR = "output_dir";

    private static final String TAG = "ActivityImportVideo";

    private ProgressBar progressBar;

    /**
     * The project id goes in the "projectId" extra and the video in the intent's data.
     * onScaleTypeSelected reads both back, with 0 as the id when the extra is absent.
     */
    public static Intent createIntent(Context context, long projectId, Uri videoUri) {
        Intent intent = new Intent(context, ActivityImportVideo.class);
        intent.putExtra("projectId", projectId);
        intent.setData(videoUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        ((TextView) findViewById(R.id.status)).setText(R.string.import_video_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // The import starts only from the dialog's callback; cancelling the dialog closes the
        // activity without setting a result.
        new ScaleTypeDialog(this, this).dialog.setOnCancelListener(dialog -> finish());
    }

    @Override
    public void onScaleTypeSelected(final int scaleTypeIndex) {
        final Context context = getApplicationContext();
        final long projectId = getIntent().getLongExtra("projectId", 0);
        final Uri videoUri = getIntent().getData();
        new AsyncTask<Void, Integer, File>() {
            @Override
            protected File doInBackground(Void... params) {
                File dir = new File(ProjectFiles.getTempDir(context), "video" + System.currentTimeMillis());
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                int written = 0;
                // The import adds the frames from here on; a failed import removes them again.
                int firstAdded = Integer.MAX_VALUE;
                // Columns come back in projection order: index 0 is canvas width, 1 is canvas
                // height and 2 is fps.
                try (Cursor project = ProjectsTable.query(context, projectId, new String[]{
                        ProjectsTable.CANVAS_WIDTH, ProjectsTable.CANVAS_HEIGHT, ProjectsTable.FPS})) {
                    project.moveToFirst();
                    int fps = project.getInt(2);
                    retriever.setDataSource(context, videoUri);
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    // One frame per 1/fps seconds of video, truncated: a 2500 ms video at 12 fps
                    // gives 2500 * 12 / 1000 = 30 frames. A video shorter than one frame gives 0,
                    // so nothing is written and the import counts as failed.
                    int count = (int) (duration * fps / 1000);
                    for (int i = 0; i < count; i++) {
                        // An id of 0 means the project has no frame at index i yet, so a row is
                        // inserted. Existing frames keep their ids and get their image in the new
                        // folder.
                        long frameId = FramesTable.getFrameId(context, projectId, i);
                        if (frameId == 0) {
                            firstAdded = Math.min(firstAdded, i);
                            frameId = FramesTable.insert(context, projectId, i);
                        }
                        // Timestamp in microseconds: frame 5 at 12 fps asks for 5000000 / 12 =
                        // 416666 µs, taking the closest frame to it.
                        Bitmap frame = retriever.getFrameAtTime(i * 1000000L / fps, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (frame != null && frameId > 0) {
                            // A new canvas-sized bitmap for each frame, so every video frame is
                            // drawn onto an empty image.
                            Bitmap image = Bitmap.createBitmap(project.getInt(0), project.getInt(1), Bitmap.Config.ARGB_8888);
                            ScaleTypeDialog.drawScaled(frame, image, scaleTypeIndex);
                            if (FramesManager.writeImage(FramesManager.getImageFile(dir, frameId), image)) {
                                written++;
                            }
                        }
                        // Percent done after frame i: with 30 frames, i = 14 reports 100 * 15 / 30
                        // = 50.
                        publishProgress(100 * (i + 1) / count);
                    }
                } catch (RuntimeException e) {
                    // Any runtime error ends the import, including the NumberFormatException that
                    // parseLong throws when the duration is missing. Zeroing the count sends the
                    // run down the cleanup path below.
                    Log.e(TAG, "Video import failed", e);
                    written = 0;
                } finally {
                    try {
                        // Released in finally so the retriever is freed on success and failure
                        // alike.
                        retriever.release();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                }
                if (written == 0) {
                    // Queries the same index on every pass, so the loop runs until no frame with a
                    // positive id sits at firstAdded.
                    for (long frameId; (frameId = FramesTable.getFrameId(context, projectId, firstAdded)) > 0; ) {
                        FramesTask.removeFrame(context, null, frameId);
                    }
                    FileUtil.delete(dir, true);
                    return null;
                }
                return dir;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(File dir) {
                // A null folder means the cleanup ran; the toast uses the application context
                // captured before the task started.
                if (dir == null) {
                    Toast.makeText(context, R.string.toast_error_video_import_failed, Toast.LENGTH_LONG).show();
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_OUTPUT_DIR, dir.getPath()));
                }
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
