package com.raltaria.animator.videocreator.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.clipboard.Clipboard;
import com.raltaria.animator.videocreator.clipboard.FrameClipboardItem;
import com.raltaria.animator.videocreator.widget.adapter.LayersQuickAdapter;
import com.raltaria.animator.videocreator.widget.menu.SimpleMenu;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageMenusTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        Clipboard.setItem(null);
    }

    @Test
    public void quickSelectActivatesTheLayerUnderTheFinger() {
        LayersManager layers = new LayersManager();
        layers.loadState(null);
        layers.addLayer(1, "Layer 2", false);
        layers.addLayer(2, "Layer 3", false);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true));
        list.setAdapter(new LayersQuickAdapter(new FramesManager(), layers, 1));
        list.setVisibility(View.INVISIBLE);
        Button anchor = new Button(activity);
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
        shadowOf(Looper.getMainLooper()).idle();

        // A tap keeps the button's click and shows no list
        touch(anchor, MotionEvent.ACTION_DOWN, 1, 1);
        touch(anchor, MotionEvent.ACTION_UP, 1, 1);
        holdForLongPress();
        assertEquals(1, clicks[0]);
        assertEquals(View.INVISIBLE, list.getVisibility());

        // Holding shows the list; the finger lifted over the top row activates the top layer
        touch(anchor, MotionEvent.ACTION_DOWN, 1, 1);
        holdForLongPress();
        assertEquals(View.VISIBLE, list.getVisibility());
        int[] row = new int[2];
        list.findViewHolderForAdapterPosition(2).itemView.getLocationOnScreen(row);
        touch(anchor, MotionEvent.ACTION_MOVE, row[0] + 2, row[1] + 2);
        touch(anchor, MotionEvent.ACTION_UP, row[0] + 2, row[1] + 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layers.getActiveLayerNumber());
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(1, clicks[0]);
    }

    @Test
    public void framePopupDisablesPasteWithoutAFrameAndRemoveAndCopyForLoaderFrames() {
        View anchor = new View(activity);
        activity.setContentView(anchor);
        final List<Integer> clicked = new ArrayList<>();
        // The rules of StageActivity's callback
        FramePopupMenu.Callback callback = new FramePopupMenu.Callback() {
            @Override
            public boolean onCreateMenu(FramePopupMenu popupMenu) {
                popupMenu.menu.clear();
                popupMenu.buttonsContainer.removeAllViews();
                popupMenu.menu.inflate(R.menu.stage_frames_timeline);
                for (int i = 0; i < popupMenu.menu.size(); i++) {
                    SimpleMenu.Item item = popupMenu.menu.getItem(i);
                    ImageButton button = new ImageButton(popupMenu.context);
                    button.setId(item.id);
                    button.setImageResource(item.iconRes);
                    button.setOnClickListener(popupMenu.buttonClickListener);
                    popupMenu.buttonsContainer.addView(button, popupMenu.buttonSize, popupMenu.buttonSize);
                    item.view = button;
                }
                return true;
            }

            @Override
            public boolean onPrepareMenu(SimpleMenu menu, Bundle args) {
                boolean paste = Clipboard.hasContent(2);
                menu.findItem(R.id.action_paste_left).setEnabled(paste);
                menu.findItem(R.id.action_paste_right).setEnabled(paste);
                if (1 == args.getInt("frameType")) {
                    menu.findItem(R.id.action_remove_frame).setEnabled(false);
                    menu.findItem(R.id.action_copy).setEnabled(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemClick(FramePopupMenu popupMenu, SimpleMenu.Item item, Bundle args) {
                clicked.add(item.id);
                clicked.add(args.getInt("position"));
                return true;
            }
        };
        FramePopupMenu popup = new FramePopupMenu(activity);
        Bundle args = new Bundle();
        args.putInt("position", 4);
        args.putInt("frameType", 1);
        popup.show(anchor, callback, args);
        assertTrue(popup.popupWindow.isShowing());
        assertEquals(6, popup.buttonsContainer.getChildCount());
        assertEnabled(popup, false, false, false);
        popup.menu.findItem(R.id.action_new_frame_right).view.performClick();
        assertEquals(R.id.action_new_frame_right, (int) clicked.get(0));
        assertEquals(4, (int) clicked.get(1));
        popup.popupWindow.dismiss();

        Clipboard.setItem(new FrameClipboardItem(new Bitmap[1]));
        args.putInt("frameType", 0);
        popup.show(anchor, callback, args);
        assertEquals(6, popup.buttonsContainer.getChildCount());
        assertEnabled(popup, true, true, true);
    }

    private static void assertEnabled(FramePopupMenu popup, boolean paste, boolean remove, boolean copy) {
        assertTrue(popup.menu.findItem(R.id.action_new_frame_left).view.isEnabled());
        assertEquals(paste, popup.menu.findItem(R.id.action_paste_left).view.isEnabled());
        assertEquals(paste, popup.menu.findItem(R.id.action_paste_right).view.isEnabled());
        assertEquals(remove, popup.menu.findItem(R.id.action_remove_frame).view.isEnabled());
        assertEquals(copy, popup.menu.findItem(R.id.action_copy).view.isEnabled());
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void holdForLongPress() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
    }
}
