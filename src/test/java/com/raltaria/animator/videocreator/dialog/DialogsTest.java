/*
 * Opens the insert-text and scale-type dialogs on a Robolectric activity, presses their views and
 * buttons, and checks what reaches their listeners. Each dialog shows itself from its constructor,
 * so the tests fetch it as the latest dialog shown.
 */
package com.raltaria.animator.videocreator.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Fails at once if the newest dialog is not showing, before any of its views are looked up.
     */
    private AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted, so listener calls and dismissal
        // happen before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void textDialogHandsTheTrimmedTextOnlyOnThePositiveButton() {
        final List<String> entered = new ArrayList<>();
        InsertTextDialog.TextEntryListener listener = new InsertTextDialog.TextEntryListener() {
            @Override
            public void onTextEntered(String text) {
                entered.add(text);
            }
        };
        new InsertTextDialog(activity, R.string.dialog_action_save, "old", listener);
        AlertDialog dialog = latestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.text);
        assertEquals("old", text.getText().toString());
        // The leading and trailing spaces and the newline are expected to be trimmed from the text
        // handed to the listener.
        text.setText("  Hello world \n");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, entered.size());
        assertEquals("Hello world", entered.get(0));

        // Closing this dialog with the negative button does not call the listener, so the count
        // stays at 1.
        new InsertTextDialog(activity, R.string.dialog_action_save, "", listener);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, entered.size());
    }

    @Test
    public void scaleTypeDialogReportsFitAsOneAndCropAsZero() {
        final List<Integer> chosen = new ArrayList<>();
        ScaleTypeDialog.ScaleTypeListener listener = new ScaleTypeDialog.ScaleTypeListener() {
            @Override
            public void onScaleTypeSelected(int scaleTypeIndex) {
                chosen.add(scaleTypeIndex);
            }
        };
        new ScaleTypeDialog(activity, listener);
        AlertDialog dialog = latestDialog();
        // Clicking fit activates it and shows it in white text, while crop stays black.
        dialog.findViewById(R.id.fit).performClick();
        assertTrue(dialog.findViewById(R.id.fit).isActivated());
        assertEquals(Color.WHITE, ((TextView) dialog.findViewById(R.id.fit)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) dialog.findViewById(R.id.crop)).getCurrentTextColor());
        // Confirming reports index 1 for fit.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        new ScaleTypeDialog(activity, listener);
        dialog = latestDialog();
        dialog.findViewById(R.id.fit).performClick();
        // Choosing crop after fit deactivates fit, and confirming then reports index 0.
        dialog.findViewById(R.id.crop).performClick();
        assertTrue(!dialog.findViewById(R.id.fit).isActivated());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, chosen.size());
        assertEquals(1, (int) chosen.get(0));
        assertEquals(0, (int) chosen.get(1));
    }
}
