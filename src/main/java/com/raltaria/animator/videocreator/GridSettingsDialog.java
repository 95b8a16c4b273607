/*
 * Edits the canvas grid: whether it is shown, the line opacity, and the horizontal and vertical
 * spacing, previewed live on a GridDrawable. newInstance hands in the flag and a GridSettings
 * object. Seek bar moves write into that same object and into the drawable, and touching any bar
 * switches the grid on. Nothing is applied while the dialog is open: onDismiss copies the flag and
 * settings to a StageActivity host's project info, canvas view and stage preferences. When the
 * fragment is recreated, the flag and values travel through onSaveInstanceState and are rebuilt in
 * onViewCreated.
 */
package com.raltaria.animator.videocreator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltaria.animator.videocreator.canvas.settings.GridSettings;
import com.raltaria.animator.videocreator.drawable.GridDrawable;
import com.raltaria.animator.videocreator.prefs.StagePreferences;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.animationmaker.animationcreator.cartoon.creator.R;

import java.security.InvalidParameterException;

public final class GridSettingsDialog extends BaseDialogFragment {

    /**
     * newInstance sets this to the caller's own object, not a copy, so user edits change that
     * object directly. After recreation it is a new object built from the saved bundle.
     */
    private GridSettings gridSettings;
    private boolean gridEnabled;

    private TextView lineOpacityText;
    private TextView horLineSpacingText;
    private TextView verLineSpacingText;
    private SwitchCompat actionSwitch;
    private GridDrawable gridDrawable;

    /**
     * The values go into fields instead of the arguments bundle, so a recreated fragment gets them
     * back only through the saved state read in onViewCreated.
     */
    public static GridSettingsDialog newInstance(boolean gridEnabled, GridSettings gridSettings) {
        if (gridSettings == null) {
            throw new InvalidParameterException("GridSettings can't be null!");
        }
        GridSettingsDialog dialog = new GridSettingsDialog();
        dialog.gridEnabled = gridEnabled;
        dialog.gridSettings = gridSettings;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Fc_DialogWhenLarge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // prevent touches from passing through the popup
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        actionSwitch = (SwitchCompat) view.findViewById(R.id.actionSwitch);
        ImageView canvasGrid = (ImageView) view.findViewById(R.id.canvasGridView);
        lineOpacityText = (TextView) view.findViewById(R.id.lineOpacityText);
        verLineSpacingText = (TextView) view.findViewById(R.id.verLineSpacingText);
        horLineSpacingText = (TextView) view.findViewById(R.id.horLineSpacingText);
        SeekBar lineOpacity = (SeekBar) view.findViewById(R.id.lineOpacity);
        SeekBar verLineSpacing = (SeekBar) view.findViewById(R.id.verLineSpacing);
        SeekBar horLineSpacing = (SeekBar) view.findViewById(R.id.horLineSpacing);

        gridDrawable = new GridDrawable(getContext());
        canvasGrid.setImageDrawable(gridDrawable);

        // Opacity maps progress 0 to 100 onto 0.0 to 1.0. Spacing maps progress 0 to 90 onto 10 to
        // 100 px, because the listener adds 10. The maxima are set before setProgress below so the
        // starting values are held to these ranges.
        lineOpacity.setMax(100);
        verLineSpacing.setMax(90);
        horLineSpacing.setMax(90);

        ((SimpleToolbar)view.findViewById(R.id.toolbar)).setOnSimpleToolbarListener(new SimpleToolbar.OnSimpleToolbarListener() {
            @Override
            public void onOptionClicked(int action) {
                // Every toolbar action only dismisses. onDismiss applies the settings whichever
                // action was chosen.
                dismiss();
            }
        });

        actionSwitch.setOnCheckedChangeListener(checkedChangeListener);
        lineOpacity.setOnSeekBarChangeListener(seekBarListener);
        verLineSpacing.setOnSeekBarChangeListener(seekBarListener);
        horLineSpacing.setOnSeekBarChangeListener(seekBarListener);

        // Saved state, when present, replaces the values from newInstance. It holds only what
        // onSaveInstanceState wrote: the flag and the three grid numbers.
        if (savedInstanceState != null) {
            gridEnabled = savedInstanceState.getBoolean("gridEnabled");
            gridSettings = new GridSettings();
            gridSettings.opacity = savedInstanceState.getFloat("opacity");
            gridSettings.hSpacing = savedInstanceState.getInt("hSpacing");
            gridSettings.vSpacing = savedInstanceState.getInt("vSpacing");
        }

        // The checked listener is already attached, so this call also writes gridEnabled back
        // through it.
        actionSwitch.setChecked(gridEnabled);

        // Each explicit onProgressChanged call with fromUser false fills in the label and the
        // drawable for the starting value without overwriting gridSettings. For example, opacity
        // 0.5 becomes progress 50 and shows 50%.
        lineOpacity.setProgress((int) (gridSettings.opacity * 100));
        seekBarListener.onProgressChanged(lineOpacity, lineOpacity.getProgress(), false);

        // A spacing of 25 px becomes progress 15, which the listener turns back into 25 for the
        // label and the drawable.
        verLineSpacing.setProgress(gridSettings.vSpacing - 10);
        seekBarListener.onProgressChanged(verLineSpacing, verLineSpacing.getProgress(), false);

        horLineSpacing.setProgress(gridSettings.hSpacing - 10);
        seekBarListener.onProgressChanged(horLineSpacing, horLineSpacing.getProgress(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gridSettings != null) {
            // Saves the switch state rather than the field. The two stay in step through the
            // checked listener.
            outState.putBoolean("gridEnabled", actionSwitch.isChecked());
            outState.putFloat("opacity", gridSettings.opacity);
            outState.putInt("hSpacing", gridSettings.hSpacing);
            outState.putInt("vSpacing", gridSettings.vSpacing);
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            gridEnabled = isChecked;
        }
    };

    /**
     * All three seek bars share this listener and are told apart by view id. The model is written
     * only for moves made by the user, while the label and the drawable are updated on every call.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        int startProgress;

        @Override
        @SuppressLint("SetTextI18n")
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.lineOpacity:
                    lineOpacityText.setText(progress + "%");
                    if (fromUser) {
                        gridSettings.opacity = progress / 100f;
                    }
                    // The drawable always gets gridSettings.opacity, so an update from code shows
                    // the stored float rather than the rounded progress.
                    gridDrawable.setOpacity(gridSettings.opacity);
                    break;
                case R.id.horLineSpacing:
                    int hValue = progress + 10;

                    horLineSpacingText.setText(hValue + "px");
                    gridDrawable.setHorizontalSpacing(hValue);
                    if (fromUser) {
                        gridSettings.hSpacing = hValue;
                    }
                    break;
                case R.id.verLineSpacing:
                    int vValue = progress + 10;

                    verLineSpacingText.setText(vValue + "px");
                    gridDrawable.setVerticalSpacing(vValue);
                    if (fromUser) {
                        gridSettings.vSpacing = vValue;
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Any touch on a bar turns the switch on, and the checked listener then sets
            // gridEnabled, so adjusting the grid also makes it shown.
            startProgress = seekBar.getProgress();
            actionSwitch.setChecked(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {

        FragmentActivity activity = getActivity();
        // Applies only when the host is a StageActivity and settings exist. The same values go to
        // the project info, then the canvas view, then the stored preferences, before the
        // framework's own dismiss handling runs.
        if (activity instanceof StageActivity && gridSettings != null) {
            StageActivity stage = (StageActivity) activity;
            stage.projectInfo.gridEnabled = gridEnabled;
            stage.projectInfo.gridSettings = gridSettings;
            stage.canvasView.setGridSettings(gridSettings, true);
            stage.canvasView.setGridEnabled(gridEnabled);

            StagePreferences.setGridEnabled(gridEnabled);
            StagePreferences.saveGridSettings(gridSettings, false);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflates the layout again so resources chosen for the new configuration apply, then
        // carries attributes over to the existing view instead of replacing it. The divider's
        // visibility is copied separately.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.fragment_grid_settings, null);

        View view = getView();
        StageActivity.copyViewAttributes(view, container);

        view.findViewById(R.id.divider)
                .setVisibility(container.findViewById(R.id.divider).getVisibility());
    }
}
