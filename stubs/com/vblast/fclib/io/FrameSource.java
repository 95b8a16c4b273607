/*
 * Stands in for the frame source type that com.vblast.fclib.io.FramesManager (fclib, the app's
 * native drawing and audio library, which no registry serves) takes.
 */
package com.vblast.fclib.io;

/**
 * The frames a FramesManager operation runs over, in timeline order. The operation closes it.
 */
public interface FrameSource {

    int getCount();

    /** The frame's id, the name of its image files. */
    long getFrameId(int position);

    void close();
}
