package com.raltaria.animator.videocreator.clipboard;

/**
 * Content copied to the Clipboard. It is reference counted: it is created with one reference,
 * each Clipboard.getItem() adds one, and the item frees its content when the last is released.
 */
public abstract class ClipboardItem {

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FRAME = 2;
    public static final int TYPE_TEXT = 8;

    private int references = 1;

    /** One of the TYPE_* bits. */
    public abstract int getType();

    public abstract Object getData();

    /** Frees the content once no reference is left. */
    protected abstract void onReleased();

    synchronized void acquire() {
        references++;
    }

    public void release() {
        synchronized (this) {
            if (--references != 0) {
                return;
            }
        }
        onReleased();
    }
}
