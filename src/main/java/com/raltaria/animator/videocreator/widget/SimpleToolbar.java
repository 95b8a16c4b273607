/*
 * Builds its three children in code (left button, title, right button) and reads the option types
 * and the title from layout attributes. Each type picks an icon from LEFT_ICONS or RIGHT_ICONS by
 * index. onClick turns the clicked button and its stored type into the single id it reports.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * A bar with a left option, a title and a right option. Left option types: 0 close, 1 back. Right
 * option types: 0 none, 1 done, 2 help. The layout may set them (leftOptionType, rightOptionType,
 * android:title). A click tells the listener the option's id: 0 close, 1 back, 2 done, 3 help.
 */
public class SimpleToolbar extends LinearLayout implements View.OnClickListener {

    public interface OnSimpleToolbarListener {
        void onOptionClicked(int itemId);
    }

    /**
     * Indexed by the left option type, so only types 0 and 1 are valid.
     */
    private static final int[] LEFT_ICONS = {
            R.drawable.abc_ic_clear_material, R.drawable.abc_ic_ab_back_material
    };
    /**
     * Indexed by the right option type; type 0 has no icon and its button is hidden.
     */
    private static final int[] RIGHT_ICONS = {
            0, R.drawable.ic_done, android.R.drawable.ic_menu_help
    };

    private final ImageButton leftOption;
    private final TextView title;
    private final ImageButton rightOption;
    private int leftOptionType;
    private int rightOptionType;
    private OnSimpleToolbarListener listener;

    public SimpleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        leftOption = addOption(R.id.leftOption);
        title = new TextView(context);
        TextViewCompat.setTextAppearance(title, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        // Zero width with weight 1 gives the title all the width the two buttons leave.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightOption = addOption(R.id.rightOption);

        // Missing attributes default to 0, which gives a close button on the left and no right
        // option. The TypedArray is recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleToolbar);
        setLeftOptionType(a.getInt(R.styleable.SimpleToolbar_leftOptionType, 0));
        setRightOptionType(a.getInt(R.styleable.SimpleToolbar_rightOptionType, 0));
        title.setText(a.getText(R.styleable.SimpleToolbar_android_title));
        a.recycle();
    }

    private ImageButton addOption(int id) {
        ImageButton option = new ImageButton(getContext(), null, R.attr.toolbarNavigationButtonStyle);
        option.setId(id);
        option.setOnClickListener(this);
        addView(option);
        return option;
    }

    public void setLeftOptionType(int type) {
        leftOptionType = type;
        leftOption.setImageResource(LEFT_ICONS[type]);
    }

    public void setRightOptionType(int type) {
        rightOptionType = type;
        rightOption.setImageResource(RIGHT_ICONS[type]);
        // INVISIBLE rather than GONE keeps the button's space, so the title has the same room
        // whichever right option is set.
        rightOption.setVisibility(0 == type ? INVISIBLE : VISIBLE);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    /** The listener's view is the title's TextView; null makes the title plain again. */
    public void setOnTitleClickListener(OnClickListener l) {
        title.setOnClickListener(l);
        title.setClickable(null != l);
    }

    public void setOnSimpleToolbarListener(OnSimpleToolbarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (null != listener) {
            // Left types already are the ids 0 and 1. Right types shift up by one, so done (1)
            // reports 2 and help (2) reports 3.
            listener.onOptionClicked(v == leftOption ? leftOptionType : rightOptionType + 1);
        }
    }
}
