/*
 * Stands in for com.vblast.fclib.layers.Layer of fclib, the app's native drawing and audio library,
 * which no registry serves.
 */
package com.vblast.fclib.layers;

/**
 * One layer of a project as LayersManager holds it; its images are the files of its layer folder.
 */
public class Layer {

    public final int id;
    public String name;
    /** 0 to 1. */
    public float opacity = 1f;
    public boolean visible = true;
    public boolean locked;

    Layer(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
