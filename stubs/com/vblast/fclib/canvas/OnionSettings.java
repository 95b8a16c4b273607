/*
 * Stands in for com.vblast.fclib.canvas.OnionSettings of fclib, the app's native drawing and audio
 * library, which no registry serves.
 */
package com.vblast.fclib.canvas;

/**
 * The onion skin: how many frames before and after the active one show through, and how.
 */
public class OnionSettings {

    public int framesBefore = 1;
    public int framesAfter = 1;
    /** Opacity of the nearest onion frame, 0 to 1. */
    public float opacity = 0.5f;
    /** Frames before show tinted red and frames after green, instead of in their own colours. */
    public boolean traditionalColorEnabled;
}
