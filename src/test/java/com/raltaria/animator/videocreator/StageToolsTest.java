/*
 * Exercises the stage's tools end to end. It covers layers with their lock, quick select, premium
 * limit, reordering and merging by drag, then selection, clipboard, text entry, and the colour
 * picker with its eyedropper. Premium ownership comes from TestBilling, which the stage reads when
 * it starts, so the test starts a second stage after granting it. Billing and the static clipboard
 * are reset after each test so that ownership and copied items do not leak between tests.
 */
package com.raltaria.animator.videocreator;

import static com.raltaria.animator.videocreator.StageHarness.click;
import static com.raltaria.animator.videocreator.StageHarness.idle;
import static com.raltaria.animator.videocreator.StageHarness.ink;
import static com.raltaria.animator.videocreator.StageHarness.key;
import static com.raltaria.animator.videocreator.StageHarness.start;
import static com.raltaria.animator.videocreator.StageHarness.stroke;
import static com.raltaria.animator.videocreator.StageHarness.tap;
import static com.raltaria.animator.videocreator.StageHarness.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.android.vending.billing.TestBilling;
import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.billing.PremiumFeature;
import com.raltaria.animator.videocreator.canvas.tools.TransformTool;
import com.raltaria.animator.videocreator.clipboard.Clipboard;
import com.raltaria.animator.videocreator.clipboard.TextClipboardItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StageToolsTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void reset() {
        TestBilling.reset();
        Clipboard.setItem(null);
    }

    @Test
    public void layersArePickedLockedAndPastThreeAddedReorderedAndMergedWithPremium() {
        StageActivity stage = start().get();
        click(stage, R.id.actionLayers);
        for (int i = 0; i < 3; i++) {
            click(stage, R.id.add);
        }
        // Three add clicks end with three layers and the premium screen started, so the free limit
        // was reached along the way.
        assertEquals(3, stage.layersManager.getLayersCount());
        assertEquals(ActivityPremiumFeatures.class.getName(),
                shadowOf(stage).getNextStartedActivity().getComponent().getClassName());
        // The bottom row's lock lies under the popup's rows, above the layers button.
        tap(((RecyclerView) stage.findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.lock));
        // tapToClose hides the layers popup.
        click(stage, R.id.tapToClose);

        // Held, the layers button shows the quick select, where the finger picks the bottom row.
        View button = stage.findViewById(R.id.actionLayers);
        // Holding the button opens the quick select. Lifting the finger over its first row picks
        // layer 0, which is locked, so drawing leaves no ink and shows the locked toast.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        idle();
        int[] row = new int[2];
        ((RecyclerView) stage.findViewById(R.id.layersQuickSelectView)).getChildAt(0).getLocationOnScreen(row);
        touch(button, MotionEvent.ACTION_UP, row[0] + 5, row[1] + 5);
        assertEquals(0, stage.layersManager.getActiveLayerNumber());
        stroke(stage.canvasView, 100, 300, 300, 300);
        assertEquals(0, ink(stage));
        assertEquals(stage.getString(R.string.toast_error_layer_locked), ShadowToast.getTextOfLatestToast());

        // The stage loads the purchases when it starts.
        TestBilling.own(PremiumFeature.FEATURE_MORE_LAYERS.sku);
        // A fresh stage reads the owned purchase, so a fourth layer can be added.
        stage = start().get();
        click(stage, R.id.actionLayers);
        click(stage, R.id.add);
        assertEquals(4, stage.layersManager.getLayersCount());
        RecyclerView list = (RecyclerView) stage.findViewById(R.id.list);
        int moved = stage.layersManager.getLayerId(1);
        // A drag of 1.4 rows up ends between rows, so the layer at 1 moves to position 2 rather
        // than being merged.
        drag(list, 1, 1.4f);
        assertEquals(2, stage.layersManager.getLayerPosition(moved));
        int merged = stage.layersManager.getLayerId(1);
        click(stage, R.id.tapToClose);
        // The layer now at 1 is made active and drawn on before it is merged, so its ink can be
        // checked afterwards.
        stage.layersManager.setActiveLayer(merged);
        stroke(stage.canvasView, 100, 300, 300, 300);
        click(stage, R.id.actionLayers);
        // Exactly one row up drops it onto the row above, which asks to merge. After confirming,
        // its id is gone and the layer count falls to three.
        drag((RecyclerView) stage.findViewById(R.id.list), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, stage.layersManager.getLayersCount());
        assertEquals(-1, stage.layersManager.getLayerPosition(merged));
        // The merged drawing shows in the layer it went into.
        assertTrue(ink(stage) > 0);
    }

    @Test
    public void aSelectionMovesAndIsCopiedDeletedAndPastedTextIsEnteredAndThePickerColoursTheBrush() {
        StageActivity stage = start().get();
        stroke(stage.canvasView, 100, 300, 300, 300);
        // layer is the layer-0 bitmap as read now. moved is a copy of it shifted down 5 px, which
        // is what the final check compares against after the down-arrow nudge.
        Bitmap layer = stage.canvasView.getLayerImage(stage.layersManager.getLayerId(0));
        Bitmap moved = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(moved).drawBitmap(layer, 0, 5, null);
        // With the selection tool, this stroke drags a selection box around the line.
        pickTool(stage, 2);
        stroke(stage.canvasView, 50, 250, 350, 350);
        // The down arrow nudges the selection, which is then copied and deleted. B switches tools,
        // which leaves the layer without ink.
        key(stage, KeyEvent.KEYCODE_DPAD_DOWN);
        click(stage, R.id.actionCopy);
        key(stage, KeyEvent.KEYCODE_DEL);
        key(stage, KeyEvent.KEYCODE_B);
        assertEquals(0, ink(stage));
        // The copy floats where the selection was moved to until another tool places it.
        click(stage, R.id.actionPaste);
        // The pasted copy floats off the layer image, so ink stays 0 until B places it. After
        // that, layer matches moved.
        assertEquals(0, ink(stage));
        key(stage, KeyEvent.KEYCODE_B);
        assertTrue(moved.sameAs(layer));

        pickTool(stage, 3);
        // No eyedropper entry: the colour picker starts it.
        assertEquals(4, ((ViewGroup) ((ViewGroup) stage.findViewById(R.id.stageToolsMenu)).getChildAt(1)).getChildCount());
        // With the text tool, a tap opens the text dialog, and a blank entry is refused with a
        // toast.
        stroke(stage.canvasView, 180, 250, 180, 250);
        enterText(" ");
        assertEquals(stage.getString(R.string.toast_error_insert_empty_text), ShadowToast.getTextOfLatestToast());
        stroke(stage.canvasView, 180, 250, 180, 250);
        enterText("Hi");
        // A tap on the text asks for its edit.
        stroke(stage.canvasView, 180, 250, 180, 250);
        enterText("Ho");
        click(stage, R.id.actionCopy);
        // Copying while the text is selected puts a TextClipboardItem holding the edited text, Ho,
        // on the clipboard.
        assertEquals("Ho", ((TextClipboardItem) Clipboard.getItem()).getText());

        key(stage, KeyEvent.KEYCODE_B);
        View picker = openColorPicker(stage);
        ((SeekBar) picker.findViewById(R.id.red)).setProgress(255);
        ((SeekBar) picker.findViewById(R.id.opacity)).setProgress(50);
        picker.findViewById(R.id.rightOption).performClick();
        TransformTool brush = (TransformTool) stage.canvasView.toolManager.activeTool;
        assertEquals(Color.RED, brush.getColor());
        assertEquals(0.5f, brush.getOpacity(), 0.001f);
        // The eyedropper samples the canvas at (320, 220), away from any ink, and confirming it
        // sets the colour to white.
        openColorPicker(stage).findViewById(R.id.eyedropper).performClick();
        stroke(stage.canvasView, 320, 220, 320, 220);
        stage.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.rightOption).performClick();
        assertEquals(Color.WHITE, brush.getColor());
    }

    /** 2 selection, 3 text. */
    private static void pickTool(StageActivity stage, int index) {
        ViewGroup menu = (ViewGroup) stage.findViewById(R.id.stageToolsMenu);
        // Child 0 opens the tool list held in child 1. In that list, index 2 is selection and
        // index 3 is text.
        menu.getChildAt(0).performClick();
        ((ViewGroup) menu.getChildAt(1)).getChildAt(index).performClick();
        idle();
    }

    private static View openColorPicker(StageActivity stage) {
        ((ViewGroup) stage.findViewById(R.id.stageToolsMenu)).getChildAt(2).performClick();
        idle();
        return stage.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static void enterText(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drags a row's handle up by rows rows; the drop follows the row as last drawn. */
    private static void drag(RecyclerView list, int position, float rows) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + 8, y = row.getTop() + row.getHeight() / 2f;
        // dy is positive because the row at position + 1 lies above this one, so y minus dy moves
        // the finger up by the given number of row heights.
        float dy = rows * (row.getTop() - list.findViewHolderForAdapterPosition(position + 1).itemView.getTop());
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (float to : new float[]{dy / 2, dy, dy + 1}) {
            touch(list, MotionEvent.ACTION_MOVE, x, y - to);
            // Drawing after each move updates where the row is drawn, and the drop then follows
            // that place.
            list.draw(new Canvas());
        }
        touch(list, MotionEvent.ACTION_UP, x, y - dy - 1);
        idle();
    }
}
