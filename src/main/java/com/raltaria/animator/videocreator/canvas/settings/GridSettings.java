package com.raltaria.animator.videocreator.canvas.settings;

/**
 * The canvas grid: line opacity (0 to 1) and the spacing of its lines in pixels (10 to 100).
 */
public class GridSettings {

    public float opacity = 0.5f;
    public int hSpacing = 50;
    public int vSpacing = 50;
}
