package com.raltaria.animator.videocreator;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;

/**
 * Picks a colour on red, green and blue sliders, and an opacity, for the host activity's Listener.
 * The listener hears of colour changes as the user makes them; done selects the colour and
 * opacity, anything else gives the listener back the current colour.
 */
public final class ColorPickerDialog extends BaseDialogFragment implements
        SeekBar.OnSeekBarChangeListener, SimpleToolbar.OnSimpleToolbarListener, View.OnClickListener {

    public interface Listener {
        void onColorSelected(int color);

        /** 0 to 1. */
        void onOpacityChanged(float opacity);

        void onEyedropperRequested();

        void onColorChanged(int color, boolean fromUser);
    }

    private SeekBar red, green, blue, opacity;
    private View newColor;
    private TextView opacityText;

    /**
     * color: the colour to start from; currentColor: the tool's, shown beside it; opacity: 0 to 1;
     * mode: 0, the only one, picks a colour and an opacity.
     */
    public static ColorPickerDialog newInstance(int color, int currentColor, float opacity, int mode) {
        Bundle args = new Bundle();
        args.putInt("color", color);
        args.putInt("currentColor", currentColor);
        args.putFloat("opacity", opacity);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int color = args.getInt("color");
        ((SimpleToolbar) view.findViewById(R.id.toolbar)).setOnSimpleToolbarListener(this);
        view.findViewById(R.id.eyedropper).setOnClickListener(this);
        view.findViewById(R.id.currentColor).setBackgroundColor(args.getInt("currentColor"));
        newColor = view.findViewById(R.id.newColor);
        opacityText = (TextView) view.findViewById(R.id.opacityText);
        red = slider(view, R.id.red, Color.red(color));
        green = slider(view, R.id.green, Color.green(color));
        blue = slider(view, R.id.blue, Color.blue(color));
        opacity = slider(view, R.id.opacity, Math.round(args.getFloat("opacity") * 100));
        onProgressChanged(opacity, opacity.getProgress(), false);
    }

    private SeekBar slider(View view, int id, int progress) {
        SeekBar slider = (SeekBar) view.findViewById(id);
        slider.setProgress(progress);
        slider.setOnSeekBarChangeListener(this);
        return slider;
    }

    private int getColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    private Listener getListener() {
        return (Listener) getActivity();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        newColor.setBackgroundColor(getColor());
        opacityText.setText(getString(R.string.setting_opacity, opacity.getProgress()));
        if (fromUser && seekBar != opacity) {
            getListener().onColorChanged(getColor(), true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onOptionClicked(int itemId) {
        if (itemId == 2) {
            getListener().onColorSelected(getColor());
            getListener().onOpacityChanged(opacity.getProgress() / 100f);
        } else {
            restoreColor();
        }
        dismiss();
    }

    /** The eyedropper button: the host picks a colour from the canvas and opens the picker again. */
    @Override
    public void onClick(View v) {
        restoreColor();
        dismiss();
        getListener().onEyedropperRequested();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        restoreColor();
    }

    private void restoreColor() {
        getListener().onColorChanged(getArguments().getInt("currentColor"), false);
    }
}
