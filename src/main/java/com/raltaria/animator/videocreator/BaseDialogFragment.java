package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * The stage's settings dialogs: the whole screen on a phone, a dialog on a large screen.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Fc_DialogWhenLarge);
    }
}
