/*
 * Loads a project's name, canvas size and frame rate into an editing screen and writes the changes
 * back through the content resolver. onCreate fills the views and shows the project's current main
 * background. Tapping the background picks an image, which onActivityResult decodes and hands to a
 * ScaleTypeDialog, and onScaleTypeSelected fits it onto a white bitmap at the canvas size. The
 * toolbar's save option then updates the project row and writes any new background as a file
 * before returning the result.
 */
package com.raltaria.animator.videocreator;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.dialog.ScaleTypeDialog;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.vblast.fclib.io.FramesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edits a project's name, frame rate and background; started by the action ACTION_EDIT_PROJECT
 * with "projectId". Saving returns RESULT_OK with "projectFps", and "projectBgModified" true when
 * a new background was written.
 */
public class EditProjectActivity extends AppCompatActivity
        implements SimpleToolbar.OnSimpleToolbarListener, ScaleTypeDialog.ScaleTypeListener {

    /** Keeps the frame rate that FpsPickerDialog picks. */
    static final class Timeline {

        /**
         * Frames per second, shown on fpsLabel and saved to the project's FPS column.
         */
        int fps;

        void setFps(int fps) {
            this.fps = fps;
        }
    }

    /**
     * Package-private, like timeline, so other code in the package can reach them.
     */
    TextView fpsLabel;
    final Timeline timeline = new Timeline();
    private long projectId;
    private File projectDir;
    private EditText nameText;
    private ImageView backgroundView;
    /**
     * The image decoded from the picker, kept until a scale type is chosen.
     */
    private Bitmap pickedImage;
    /** The new background at the canvas size, or null while it is unchanged. */
    private Bitmap background;
    /**
     * Canvas size from the project row; both the preview and any new background are made at this
     * size.
     */
    private int canvasWidth;
    private int canvasHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_project);
        ((SimpleToolbar) findViewById(R.id.toolbar)).setOnSimpleToolbarListener(this);
        nameText = (EditText) findViewById(R.id.projectName);
        fpsLabel = (TextView) findViewById(R.id.fpsLabel);
        backgroundView = (ImageView) findViewById(R.id.background);
        projectId = getIntent().getLongExtra("projectId", 0);
        try (Cursor cursor = ProjectsTable.query(this, projectId, new String[]{ProjectsTable.NAME,
                ProjectsTable.CANVAS_WIDTH, ProjectsTable.CANVAS_HEIGHT, ProjectsTable.FPS})) {
            // A missing or empty project row closes the activity before anything else is set up;
            // try-with-resources skips closing a null cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                finish();
                return;
            }
            nameText.setText(cursor.getString(0));
            canvasWidth = cursor.getInt(1);
            canvasHeight = cursor.getInt(2);
            timeline.setFps(cursor.getInt(3));
        }
        fpsLabel.setText(timeline.fps + " fps");
        // The picker starts from the current rate; each tap creates a new dialog under the tag
        // "fpsPicker".
        fpsLabel.setOnClickListener(v -> FpsPickerDialog.newInstance(timeline.fps)
                .show(getSupportFragmentManager(), "fpsPicker"));

        projectDir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(this), projectId);
        FramesManager framesManager = new FramesManager();
        // The current background is drawn into a bitmap at the canvas size and shown only when
        // setProjectPath returns 0 and loadMainBackground succeeds; otherwise backgroundView is
        // left as it is.
        Bitmap current = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        if (framesManager.setProjectPath(projectDir.getPath()) == 0 && framesManager.loadMainBackground(current)) {
            backgroundView.setImageBitmap(current);
        }
        // Request code 1 ties this pick to the check at the top of onActivityResult.
        backgroundView.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled pick or a result without a URI leave everything unchanged.
        if (requestCode != 1 || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            pickedImage = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A read failure is treated like an image BitmapFactory cannot decode: both end with
            // the toast below.
            pickedImage = null;
        }
        if (pickedImage == null) {
            Toast.makeText(this, R.string.toast_error_image_unreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog reports the chosen scale type to onScaleTypeSelected, with this activity as
        // its listener.
        new ScaleTypeDialog(this, this);
    }

    @Override
    public void onScaleTypeSelected(int scaleTypeIndex) {
        // A new white bitmap is made each time, so choosing another scale type replaces the
        // earlier result instead of drawing over it.
        background = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        ScaleTypeDialog.drawScaled(pickedImage, background, scaleTypeIndex);
        backgroundView.setImageBitmap(background);
    }

    /** 2 saves and returns the result; 0 closes without changes. */
    @Override
    public void onOptionClicked(int itemId) {
        if (itemId == 2) {
            // The name and frame rate are written every time save is tapped, whether or not they
            // changed.
            ContentValues values = new ContentValues();
            values.put(ProjectsTable.NAME, nameText.getText().toString());
            values.put(ProjectsTable.FPS, timeline.fps);
            getContentResolver().update(ContentUris.withAppendedId(ProjectsTable.CONTENT_URI, projectId),
                    values, null, null);
            Intent result = new Intent();
            result.putExtra("projectFps", timeline.fps);
            // background1 wins over the project's first background0
            if (background != null && FramesManager.writeImage(ProjectFiles.getBackgroundFile(projectDir, 1), background)) {
                result.putExtra("projectBgModified", true);
            }
            setResult(RESULT_OK, result);
            finish();
        } else if (itemId == 0) {
            finish();
        }
    }
}
