package com.raltaria.animator.videocreator;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * Tells how the audio library works: buy a sample, download it, then pick it for the project.
 */
public class AudioLibraryHelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.audio_library_help_title)
                .setMessage(R.string.audio_library_help_message)
                .setPositiveButton(R.string.dialog_action_close, null)
                .create();
    }
}
