package com.raltaria.animator.videocreator.clipboard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's clipboard: one item at a time, shared by the stage's copy and paste actions.
 */
public class Clipboard {

    /** May be called from any thread. */
    public interface Listener {

        void onClipboardChanged();
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static ClipboardItem item;

    /** Whether the item's type is one of the bits of typeMask (ClipboardItem.TYPE_*). */
    public static synchronized boolean hasContent(int typeMask) {
        return item != null && (item.getType() & typeMask) != 0;
    }

    /** The item, or null; the caller releases it when done. */
    public static synchronized ClipboardItem getItem() {
        if (item != null) {
            item.acquire();
        }
        return item;
    }

    /** Takes over the caller's reference to newItem and releases the previous item. */
    public static void setItem(ClipboardItem newItem) {
        ClipboardItem old;
        synchronized (Clipboard.class) {
            old = item;
            item = newItem;
        }
        if (old != null) {
            old.release();
        }
        for (Listener listener : listeners) {
            listener.onClipboardChanged();
        }
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
