package com.raltaria.animator.videocreator;

/**
 * How much memory the app may give to caches.
 */
public class DeviceMemory {

    /** A quarter of the heap the app may grow to, in bytes. */
    public static int getCacheMemory() {
        return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4);
    }
}
