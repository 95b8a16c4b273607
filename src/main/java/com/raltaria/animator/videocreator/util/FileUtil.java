package com.raltaria.animator.videocreator.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    /** Deletes file; a folder only when empty, or with everything in it when recursive. */
    public static boolean delete(File file, boolean recursive) {
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        return file.delete();
    }
}
