package com.raltaria.animator.videocreator.billing;

import android.content.Context;

import java.io.File;

/**
 * What the app knows of a sold product beyond its billing details: the audio store's download
 * data and the sample file an audio product brings.
 */
public final class FeatureInfo {

    private FeatureInfo() {
    }

    /**
     * Where the sample of an audio product is kept once downloaded.
     */
    public static File getSampleFile(Context context, String productId) {
        return new File(new File(context.getFilesDir(), "samples"), productId);
    }

    /**
     * A store product's downloadable resource. resourceInfo is null when it has none.
     */
    public static class ProductDetails {
        public String productId;
        public String resourceInfo;
        public String resourceUrl;
        public int resourceVersion;
    }

    public static class SampleInfo {
        /** The sample file's path. */
        public final String filename;

        public SampleInfo(String filename) {
            this.filename = filename;
        }
    }
}
