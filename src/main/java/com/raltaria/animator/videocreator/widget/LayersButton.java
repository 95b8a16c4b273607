package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * The stage's layers button: it shows the active layer's number, 1 being the bottom layer.
 */
public class LayersButton extends AppCompatButton {

    public LayersButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActiveLayerNumber(1);
    }

    public void setActiveLayerNumber(int number) {
        setText(getResources().getString(R.string.stage_layer_number, number));
    }
}
