package com.raltaria.animator.videocreator.files;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Content URIs for sharing the app's files with other apps, through the FileProvider that the
 * manifest declares with the authority "<package>.fileprovider" and the paths of res/xml/file_paths.xml.
 */
public class ShareFileHelper {

    /** Returns the file's content URI, or null when it lies outside the provider's paths. */
    public static Uri getUriForFile(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
