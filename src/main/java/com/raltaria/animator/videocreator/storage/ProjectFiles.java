package com.raltaria.animator.videocreator.storage;

import android.content.Context;

import com.vblast.fclib.io.FramesManager;

import java.io.File;

/**
 * Where the projects' files are: a folder per project under the app's external files, holding the
 * background and the layers' frame images in FramesManager's layout.
 */
public class ProjectFiles {

    /** The folder of the project folders, or null when external storage can't be used. */
    public static File getProjectsDir(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            return null;
        }
        File dir = new File(filesDir, "projects");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    public static File getProjectDir(File projectsDir, long projectId) {
        return new File(projectsDir, String.valueOf(projectId));
    }

    /** index: 0 or 1. */
    public static File getBackgroundFile(File projectDir, int index) {
        return FramesManager.getBackgroundFile(projectDir, index);
    }

    public static File getLayerDir(File projectDir, int layerId) {
        return FramesManager.getLayerDir(projectDir, layerId);
    }

    /** The folder for temporary files, or null when external storage can't be used. */
    public static File getTempDir(Context context) {
        return context.getExternalCacheDir();
    }
}
