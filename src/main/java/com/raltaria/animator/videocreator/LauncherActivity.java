package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;

/**
 * The app's start: reopens the newest project, or creates one through the project storage, and
 * opens it in the stage.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long projectId = -1;
        try (Cursor cursor = getContentResolver().query(ProjectsTable.CONTENT_URI, new String[]{"_id"},
                null, null, "_id DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                projectId = cursor.getLong(0);
            }
        }
        if (projectId <= 0) {
            projectId = ProjectsTable.create(this, getString(R.string.launcher_project_name), 960, 540, 12);
        }
        // The stage shows its own toast for an id that is not valid.
        startActivity(StageActivity.createIntent(this, projectId));
        finish();
    }
}
