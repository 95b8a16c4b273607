/*
 * Shows a text-entry dialog that is built and displayed entirely by the constructor. It inflates a
 * layout and prefills its text field. The positive button passes the trimmed text to the listener,
 * while cancel closes the dialog without calling the listener.
 */
package com.raltaria.animator.videocreator.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.animationmaker.animationcreator.cartoon.creator.R;

public final class InsertTextDialog {

  public InsertTextDialog(
      Activity activity, int positiveButtonTextResId,
      String prefillText, final TextEntryListener listener) {

    View contentView = activity.getLayoutInflater().inflate(
            R.layout.popup_insert_text, null);

    final EditText textField = (EditText) contentView.findViewById(R.id.text);
    textField.setText(prefillText);

    android.support.v7.app.AlertDialog.Builder builder =new android.support.v7.app.AlertDialog.Builder(activity);
      builder.setView(contentView);
      builder.setPositiveButton(positiveButtonTextResId, new android.content.DialogInterface.OnClickListener() {
              public final void onClick(android.content.DialogInterface dialog, int which) {
                  // Trimming strips surrounding whitespace, so "  hi " arrives as "hi" and an
                  // all-blank entry arrives as an empty string.
                  listener.onTextEntered(textField.getText().toString().trim());
              }
          });
      builder.setNegativeButton(R.string.dialog_action_cancel, new android.content.DialogInterface.OnClickListener() {
              public final void onClick(android.content.DialogInterface dialog, int which) {
                  dialog.cancel();
              }
          });
    builder.create().show();
  }

  public interface TextEntryListener {

    public abstract void onTextEntered(String text);
  }

}
