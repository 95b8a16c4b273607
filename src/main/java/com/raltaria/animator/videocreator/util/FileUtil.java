package com.raltaria.animator.videocreator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    /** Copies from into to, making to's folder, and closes from. */
    public static void copy(InputStream from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = from; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
    }
}
