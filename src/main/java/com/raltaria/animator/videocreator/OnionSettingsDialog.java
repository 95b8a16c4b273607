/*
 * Edits the onion-skin switch and its settings, keeping a local OnionSettings in step with the
 * views after every change. The arguments seed two switches and three sliders, with opacity stored
 * as a whole percent. readViews copies the views back into the fields and refreshes the labels.
 * Every way out, any toolbar option or a cancel, ends in onDismiss, which saves the values and,
 * when the host is a StageActivity, hands them to its project info, frames manager and frame
 * controller.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.prefs.StagePreferences;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.vblast.fclib.canvas.OnionSettings;

/**
 * Turns the onion skin on or off and sets it up. When the dialog goes, the settings are saved in
 * StagePreferences and applied to the stage.
 */
public final class OnionSettingsDialog extends BaseDialogFragment implements
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * This same object is handed to the stage on dismiss, so the stage keeps the instance this
     * dialog filled.
     */
    private final OnionSettings settings = new OnionSettings();
    private boolean onionEnabled;

    public static OnionSettingsDialog newInstance(boolean onionEnabled, OnionSettings settings) {
        Bundle args = new Bundle();
        args.putBoolean("onionEnabled", onionEnabled);
        args.putBoolean("traditionalColorEnabled", settings.traditionalColorEnabled);
        args.putInt("framesBefore", settings.framesBefore);
        args.putInt("framesAfter", settings.framesAfter);
        // Opacity goes in as a whole percent for the slider: 0.35 becomes 35.
        args.putInt("opacity", Math.round(settings.opacity * 100));
        OnionSettingsDialog dialog = new OnionSettingsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onion_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SimpleToolbar) view.findViewById(R.id.toolbar)).setOnSimpleToolbarListener(
                new SimpleToolbar.OnSimpleToolbarListener() {
                    // Every option only dismisses; there is no separate cancel, so onDismiss saves
                    // whatever the views show.
                    @Override
                    public void onOptionClicked(int itemId) {
                        dismiss();
                    }
                });
        // each view's id names its argument
        Bundle args = getArguments();
        for (int id : new int[]{R.id.onionEnabled, R.id.traditionalColorEnabled}) {
            CompoundButton button = (CompoundButton) view.findViewById(id);
            // Each view's value is set before its listener is attached, so seeding the views does
            // not call readViews.
            button.setChecked(args.getBoolean(getResources().getResourceEntryName(id)));
            button.setOnCheckedChangeListener(this);
        }
        for (int id : new int[]{R.id.framesBefore, R.id.framesAfter, R.id.opacity}) {
            SeekBar slider = (SeekBar) view.findViewById(id);
            slider.setProgress(args.getInt(getResources().getResourceEntryName(id)));
            slider.setOnSeekBarChangeListener(this);
        }
        // Fills the fields and labels once, since setting the views above triggered no listeners.
        readViews();
    }

    /**
     * These helpers look views up through getView, so they work only while the view exists.
     */
    private int getProgress(int id) {
        return ((SeekBar) getView().findViewById(id)).getProgress();
    }

    private void setText(int id, int resId, int value) {
        ((TextView) getView().findViewById(id)).setText(getString(resId, value));
    }

    private void readViews() {
        onionEnabled = ((CompoundButton) getView().findViewById(R.id.onionEnabled)).isChecked();
        settings.traditionalColorEnabled =
                ((CompoundButton) getView().findViewById(R.id.traditionalColorEnabled)).isChecked();
        settings.framesBefore = getProgress(R.id.framesBefore);
        settings.framesAfter = getProgress(R.id.framesAfter);
        // The slider percent goes back to 0 to 1: 35 becomes 0.35.
        settings.opacity = getProgress(R.id.opacity) / 100f;
        setText(R.id.framesBeforeText, R.string.onion_settings_frames_before, settings.framesBefore);
        setText(R.id.framesAfterText, R.string.onion_settings_frames_after, settings.framesAfter);
        // The opacity label shows the whole percent, not the float.
        setText(R.id.opacityText, R.string.setting_opacity, getProgress(R.id.opacity));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        readViews();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        readViews();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Saved whether or not anything changed.
        StagePreferences.setOnionEnabled(onionEnabled);
        StagePreferences.saveOnionSettings(settings, false);
        // A host other than StageActivity gets only the saved preferences.
        if (getActivity() instanceof StageActivity) {
            StageActivity stage = (StageActivity) getActivity();
            stage.projectInfo.onionEnabled = onionEnabled;
            stage.projectInfo.onionSettings = settings;
            stage.framesManager.setTraditionalOnionEnabled(settings.traditionalColorEnabled);
            stage.frameController.setOnionSettings(settings, false);
            stage.frameController.setOnionEnabled(onionEnabled, true);
        }
        super.onDismiss(dialog);
    }
}
