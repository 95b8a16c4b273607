package com.raltaria.animator.videocreator.widget.menu;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.View;

import com.raltaria.animator.videocreator.util.ViewUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A flat menu read from a menu resource: each item's id and icon, and the view that shows it.
 */
public class SimpleMenu {

    public static class Item {

        public final int id;
        public final int iconRes;
        /** Set by whoever shows the item; enabling the item enables it. */
        public View view;

        Item(int id, int iconRes) {
            this.id = id;
            this.iconRes = iconRes;
        }

        public void setEnabled(boolean enabled) {
            if (null != view) {
                ViewUtil.setEnabled(view, enabled);
            }
        }
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final List<Item> items = new ArrayList<>();

    public SimpleMenu(Context context) {
        this.context = context;
    }

    public void clear() {
        items.clear();
    }

    /** Adds the resource's items after those already there. */
    public void inflate(int menuRes) {
        XmlResourceParser parser = context.getResources().getXml(menuRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    items.add(new Item(parser.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID),
                            parser.getAttributeResourceValue(ANDROID_NS, "icon", 0)));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable menu resource", e);
        } finally {
            parser.close();
        }
    }

    public int size() {
        return items.size();
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    /** null when no item has the id. */
    public Item findItem(int id) {
        for (Item item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
