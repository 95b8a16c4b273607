package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.widget.menu.SimpleMenu;

/**
 * A row of buttons in a popup above a frame of the timeline. The callback builds the menu and its
 * buttons at each show, then enables its items for the frame the args name.
 */
public class FramePopupMenu {

    public interface Callback {

        boolean onCreateMenu(FramePopupMenu popupMenu);

        boolean onPrepareMenu(SimpleMenu menu, Bundle args);

        boolean onMenuItemClick(FramePopupMenu popupMenu, SimpleMenu.Item item, Bundle args);
    }

    public final Context context;
    public final PopupWindow popupWindow;
    public final SimpleMenu menu;
    public final ViewGroup buttonsContainer;
    public final int buttonSize;
    /** Hands the clicked button's item to the callback. */
    public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SimpleMenu.Item item = menu.findItem(v.getId());
            if (null != item) {
                callback.onMenuItemClick(FramePopupMenu.this, item, args);
            }
        }
    };

    private Callback callback;
    private Bundle args;

    public FramePopupMenu(Context context) {
        this.context = context;
        menu = new SimpleMenu(context);
        buttonsContainer = new LinearLayout(context);
        buttonSize = context.getResources().getDimensionPixelSize(R.dimen.stage_menu_button_size);
        popupWindow = new PopupWindow(buttonsContainer, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_floating_menu));
    }

    /** Shows the menu centred above anchor. */
    public void show(View anchor, Callback callback, Bundle args) {
        this.callback = callback;
        this.args = args;
        callback.onCreateMenu(this);
        callback.onPrepareMenu(menu, args);
        buttonsContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Placed by hand: showAsDropDown would scroll the timeline to fit a frame at its edge.
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                location[0] + (anchor.getWidth() - buttonsContainer.getMeasuredWidth()) / 2,
                location[1] - buttonsContainer.getMeasuredHeight());
    }
}
