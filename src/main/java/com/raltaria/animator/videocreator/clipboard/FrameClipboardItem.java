package com.raltaria.animator.videocreator.clipboard;

import android.graphics.Bitmap;

/**
 * A copied frame: getData() gives its layer images as a Bitmap[] in layer order, bottom layer
 * first, with null for a layer that has no image in the frame.
 */
public class FrameClipboardItem extends ClipboardItem {

    private final Bitmap[] images;

    public FrameClipboardItem(Bitmap[] images) {
        this.images = images;
    }

    @Override
    public int getType() {
        return TYPE_FRAME;
    }

    @Override
    public Object getData() {
        return images;
    }

    /** The images are not recycled: a paste may still be writing them; they go with the item. */
    @Override
    protected void onReleased() {
    }
}
