/*
 * Lets the user pick a frames-per-second value from 1 to 30 in a frameless dialog, with a looping
 * preview animation and a text label that follow the picker. newInstance puts the starting fps
 * into the arguments bundle, and onViewCreated reads it back, sets up the picker and calls
 * updateFps once so the label, plural message and preview match. Each later picker change goes
 * through valueChangeListener into updateFps, which swaps the preview only when the value differs
 * from currentFps. Toolbar action 2 writes the picker value to an EditProjectActivity host before
 * dismissing, and action 0 just dismisses.
 */
package com.raltaria.animator.videocreator;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * Shows a dialog to set the project's fps
 */
public final class FpsPickerDialog extends DialogFragment {

    /**
     * Last value shown by updateFps. It starts at 0, so the first call reloads the preview for any
     * nonzero fps, and later calls skip the reload when the same value comes again.
     */
    private int currentFps;
    private NumberPicker fpsPicker;
    private TextView fpsText;
    private TextView previewMessage;
    private ImageView previewImage;


    /**
     * Stores the starting fps under "currentFps" in the arguments bundle, which the fragment
     * framework keeps when it recreates the fragment, unlike plain fields.
     */
    public static FpsPickerDialog newInstance(int currentFps) {
        Bundle args = new Bundle();
        args.putInt("currentFps", currentFps);
        FpsPickerDialog dialog = new FpsPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fps_picker, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if it is called before the dialog is created, which is why it
        // is in onCreate rather than onViewCreated.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Fc_Dialog_FpsPicker);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // prevent touches from passing through
                return true;
            }
        });
        fpsText = (TextView) view.findViewById(R.id.activeFps);
        previewMessage = (TextView) view.findViewById(R.id.fpsPreviewMessage);
        ((SimpleToolbar) view.findViewById(R.id.toolbar)).setOnSimpleToolbarListener(new SimpleToolbar.OnSimpleToolbarListener() {
            @Override
            public void onOptionClicked(int action) {
                // Only actions 2 and 0 close the dialog, and any other action number is ignored.
                // Action 2 also pushes the chosen value into the host's fps label and timeline,
                // but only when the host is an EditProjectActivity.
                if (action == 2) {
                    FragmentActivity act = getActivity();
                    if (act instanceof EditProjectActivity) {
                        EditProjectActivity activity = (EditProjectActivity) act;
                        int fps = fpsPicker.getValue();
                        activity.fpsLabel.setText(fps + " fps");
                        activity.timeline.setFps(fps);
                    }
                    dismiss();
                } else if (action == 0) {
                    dismiss();
                }
            }
        });

        previewImage = (ImageView) view.findViewById(R.id.fpsAnimationPreview);
        // Starts with the 12 fps preview, the same value used when the arguments hold no fps.
        // updateFps below loads the preview again for any nonzero starting value, because
        // currentFps is still 0 at that point.
        AnimationDrawable anim = (AnimationDrawable) ResourcesCompat.getDrawable(getContext().getResources(),
                R.drawable.fps_preview_animation_12,
                null);
        previewImage.setImageDrawable(anim);
        anim.start();

        fpsPicker = (NumberPicker) view.findViewById(R.id.fpsPicker);
        // The 1 to 30 range matches the cases in updateFps. With wrapping off, scrolling stops at
        // 1 and at 30 instead of jumping from one end to the other.
        fpsPicker.setMinValue(1);
        fpsPicker.setMaxValue(30);
        fpsPicker.setWrapSelectorWheel(false);
        fpsPicker.setOnValueChangedListener(valueChangeListener);

        // A missing "currentFps" key falls back to 12.
        int fps = getArguments().getInt("currentFps", 12);
        fpsPicker.setValue(fps);

        // Called by hand here because the label, the plural message and the preview are only set
        // inside updateFps.
        updateFps(fps);
    }

    /**
     * Created along with the fragment instance, so it already exists when onViewCreated attaches
     * it to the picker.
     */
    NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            updateFps(newVal);
        }
    };

    /**
     * Maps each fps to its own preview drawable. The default label falls through into case 1, so
     * any value outside 1 to 30, such as 0 or 45, shows the 1 fps preview.
     */
    private void updateFps(int fps) {
        int animId;
        switch (fps) {
            case 21:
                animId = R.drawable.fps_preview_animation_21;
                break;
            default:
            case 1:
                animId = R.drawable.fps_preview_animation_1;
                break;
            case 2:
                animId = R.drawable.fps_preview_animation_2;
                break;
            case 3:
                animId = R.drawable.fps_preview_animation_3;
                break;
            case 4:
                animId = R.drawable.fps_preview_animation_4;
                break;
            case 5:
                animId = R.drawable.fps_preview_animation_5;
                break;
            case 6:
                animId = R.drawable.fps_preview_animation_6;
                break;
            case 7:
                animId = R.drawable.fps_preview_animation_7;
                break;
            case 8:
                animId = R.drawable.fps_preview_animation_8;
                break;
            case 9:
                animId = R.drawable.fps_preview_animation_9;
                break;
            case 10:
                animId = R.drawable.fps_preview_animation_10;
                break;
            case 11:
                animId = R.drawable.fps_preview_animation_11;
                break;
            case 12:
                animId = R.drawable.fps_preview_animation_12;
                break;
            case 13:
                animId = R.drawable.fps_preview_animation_13;
                break;
            case 14:
                animId = R.drawable.fps_preview_animation_14;
                break;
            case 15:
                animId = R.drawable.fps_preview_animation_15;
                break;
            case 16:
                animId = R.drawable.fps_preview_animation_16;
                break;
            case 17:
                animId = R.drawable.fps_preview_animation_17;
                break;
            case 18:
                animId = R.drawable.fps_preview_animation_18;
                break;
            case 19:
                animId = R.drawable.fps_preview_animation_19;
                break;
            case 20:
                animId = R.drawable.fps_preview_animation_20;
                break;
            case 22:
                animId = R.drawable.fps_preview_animation_22;
                break;
            case 23:
                animId = R.drawable.fps_preview_animation_23;
                break;
            case 24:
                animId = R.drawable.fps_preview_animation_24;
                break;
            case 25:
                animId = R.drawable.fps_preview_animation_25;
                break;
            case 26:
                animId = R.drawable.fps_preview_animation_26;
                break;
            case 27:
                animId = R.drawable.fps_preview_animation_27;
                break;
            case 28:
                animId = R.drawable.fps_preview_animation_28;
                break;
            case 29:
                animId = R.drawable.fps_preview_animation_29;
                break;
            case 30:
                animId = R.drawable.fps_preview_animation_30;
                break;
        }

        // Reloading only on a change keeps the running animation from restarting when the same
        // value is reported again. Each new drawable needs start, because an AnimationDrawable
        // does not play until start is called.
        if (currentFps != fps) {
            AnimationDrawable animation = (AnimationDrawable) ResourcesCompat.getDrawable(getContext().getResources(), animId, null);
            previewImage.setImageDrawable(animation);
            animation.start();
        }

        currentFps = fps;
        fpsText.setText(Integer.toString(fps));
        // The first fps picks the plural form and the second fills the format argument, so 1 and
        // 12 can use different wording.
        previewMessage.setText(getResources().getQuantityString(R.plurals.fps_preview_message, fps, fps));
    }
}
