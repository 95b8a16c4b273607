/*
 * Checks that LayersQuickSelectController tells a tap from a hold on an anchor button, using
 * Robolectric. A reversed vertical RecyclerView of LayersQuickAdapter rows and the button share
 * one layout, and the controller's item decoration, item touch listener and anchor touch listener
 * are wired to them by hand. Touch events go through the anchor, and the main looper clock is
 * moved past the long-press timeout.
 */
package com.raltaria.animator.videocreator.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raltaria.animator.videocreator.widget.adapter.LayersQuickAdapter;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageMenusTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void quickSelectActivatesTheLayerUnderTheFinger() {
        LayersManager layers = new LayersManager();
        layers.loadState(null);
        layers.addLayer(1, "Layer 2", false);
        layers.addLayer(2, "Layer 3", false);
        RecyclerView list = new RecyclerView(activity);
        // reverseLayout true puts adapter position 0 at the bottom, so position 2 is the top row
        // that the hold selects later.
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true));
        list.setAdapter(new LayersQuickAdapter(new FramesManager(), layers, 1));
        // The list starts hidden, and the test expects the controller alone to show and hide it.
        list.setVisibility(View.INVISIBLE);
        Button anchor = new Button(activity);
        // A one-element array lets the anonymous listener change the count.
        final int[] clicks = {0};
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        root.addView(anchor);
        activity.setContentView(root);
        LayersQuickSelectController controller = new LayersQuickSelectController(activity, layers);
        list.addItemDecoration(controller.itemDecoration);
        list.addOnItemTouchListener(controller.newItemTouchListener());
        controller.recyclerView = list;
        anchor.setOnTouchListener(controller.anchorTouchListener);
        controller.anchorView = anchor;
        // Running the looper lays the views out, so findViewHolderForAdapterPosition(2) finds a
        // holder instead of returning null.
        shadowOf(Looper.getMainLooper()).idle();

        // A tap keeps the button's click and shows no list
        touch(anchor, MotionEvent.ACTION_DOWN, 1, 1);
        touch(anchor, MotionEvent.ACTION_UP, 1, 1);
        // Moving the clock after the release checks that no late long press shows the list.
        holdForLongPress();
        assertEquals(1, clicks[0]);
        assertEquals(View.INVISIBLE, list.getVisibility());

        // Holding shows the list; the finger lifted over the top row activates the top layer
        touch(anchor, MotionEvent.ACTION_DOWN, 1, 1);
        holdForLongPress();
        assertEquals(View.VISIBLE, list.getVisibility());
        int[] row = new int[2];
        list.findViewHolderForAdapterPosition(2).itemView.getLocationOnScreen(row);
        // The 2-pixel offset puts the point inside the row, not on its edge.
        touch(anchor, MotionEvent.ACTION_MOVE, row[0] + 2, row[1] + 2);
        touch(anchor, MotionEvent.ACTION_UP, row[0] + 2, row[1] + 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layers.getActiveLayerNumber());
        assertEquals(View.INVISIBLE, list.getVisibility());
        // The count stays at 1, so a hold that selects a layer fires no click.
        assertEquals(1, clicks[0]);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0, with no meta state.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void holdForLongPress() {
        // The extra 10 ms makes sure the timeout has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
    }
}
