/*
 * Renders a project's frames into a looping animated GIF on a background thread, then offers to
 * play and share the file. onCreate works out the output file from the "projectId" extra, wires
 * the play and share buttons to that file, and starts an AsyncTask. The task's background step
 * reads the project row and the frame ids, draws each frame into one reused bitmap and hands it to
 * the encoder. Progress goes to the bar as a percentage, and the result either reveals the action
 * views or shows a toast and closes the activity.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds a project's movie: draws each frame (the background, then the visible layers at their
 * opacity) at the canvas size into an animated GIF at the project's fps, with its progress; then
 * offers to play it and to share it.
 */
public class BuildMovieActivity extends AppCompatActivity {

    private TextView statusText;
    private ProgressBar progressBar;
    private String movieName;
    private File movieFile;

    /**
     * Builds the intent that onCreate reads; the id goes under "projectId", and a missing extra
     * reads as 0.
     */
    public static Intent createIntent(Context context, long projectId) {
        Intent intent = new Intent(context, BuildMovieActivity.class);
        intent.putExtra("projectId", projectId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        statusText = (TextView) findViewById(R.id.status);
        statusText.setText(R.string.build_movie_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        final long projectId = getIntent().getLongExtra("projectId", 0);
        // The GIF is named after the project id in a "movies" folder of the app's external files
        // directory, so building the same project again writes over the earlier movie.
        movieFile = new File(new File(getExternalFilesDir(null), "movies"), projectId + ".gif");
        findViewById(R.id.play).setOnClickListener(v -> startActivity(ActivityMediaPlayer.createIntent(
                this, movieName, Uri.fromFile(movieFile), null, "image/gif")));
        findViewById(R.id.share).setOnClickListener(v -> startActivity(ShareMediaActivity.createIntent(
                this, movieName, Uri.fromFile(movieFile), "image/gif", null)));
        // The background task and its toast use the application context rather than the activity.
        final Context context = getApplicationContext();
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The folder must exist before FileOutputStream opens the file inside the try;
                // mkdirs returns false when the folder already exists, and that result is ignored.
                movieFile.getParentFile().mkdirs();
                // Try-with-resources closes the output stream and both cursors, in reverse order,
                // once the encoder finishes or an exception ends the build; the project columns
                // are then read by index in the order listed: name 0, width 1, height 2, fps 3,
                // layers state 4.
                try (Cursor project = ProjectsTable.query(context, projectId, new String[]{ProjectsTable.NAME,
                        ProjectsTable.CANVAS_WIDTH, ProjectsTable.CANVAS_HEIGHT, ProjectsTable.FPS, ProjectsTable.LAYERS_STATE});
                     Cursor frames = FramesTable.query(context, new String[]{FramesTable._ID}, projectId, true);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(movieFile))) {
                    project.moveToFirst();
                    movieName = project.getString(0);
                    File projectDir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(context), projectId);
                    FramesManager framesManager = new FramesManager();
                    framesManager.setProjectPath(projectDir.getPath());
                    LayersManager layersManager = new LayersManager();
                    layersManager.loadState(project.getString(4));
                    // One bitmap at the canvas size is reused for every frame, so each pass must
                    // repaint all of it before the layers are drawn.
                    Bitmap image = Bitmap.createBitmap(project.getInt(1), project.getInt(2), Bitmap.Config.ARGB_8888);
                    AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                    encoder.setFrameRate(project.getInt(3));
                    // A repeat count of 0 makes the GIF loop forever.
                    encoder.setRepeat(0);
                    encoder.start(out);
                    while (frames.moveToNext()) {
                        // When no main background loads, the bitmap is cleared to white so the
                        // previous frame's pixels do not show through.
                        if (!framesManager.loadMainBackground(image)) {
                            image.eraseColor(Color.WHITE);
                        }
                        framesManager.drawFrame(image, frames.getLong(0), layersManager.getVisibleLayers());
                        encoder.addFrame(image);
                        // Integer percentage of frames done: with 3 frames this publishes 33, 66
                        // and 100.
                        publishProgress(100 * (frames.getPosition() + 1) / frames.getCount());
                    }
                    // finish writes the end of the GIF, and its boolean becomes the task's result.
                    return encoder.finish();
                } catch (IOException | RuntimeException e) {
                    Log.e("BuildMovieActivity", "Movie build failed", e);
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean built) {
                // On success the bar is hidden and the actions container is shown; on failure a
                // toast is shown and the activity closes.
                if (built) {
                    statusText.setText(R.string.build_movie_done);
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.actions).setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(context, R.string.toast_error_build_movie_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
