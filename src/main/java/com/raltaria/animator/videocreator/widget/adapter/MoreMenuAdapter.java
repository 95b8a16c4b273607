/*
 * Backs a list menu whose rows are a string array's entries in array order, and exposes the onion
 * and grid states as public flags. getView shows a toggle only on rows 2 and 3, sets it from the
 * matching flag, and then listens to it. onCheckedChanged writes the new state back to the flag
 * and reports it to the listener. The flags are read on every getView, so refreshing the list
 * after setting them updates the toggles.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * The rows of the stage's more menu: 0 edit project, 1 frames viewer, 2 onion, 3 grid, 4 import
 * video, 5 build movie. The onion and grid rows carry a toggle; the row itself opens their
 * settings.
 */
public class MoreMenuAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    /** Row clicks come through the list's item click listener. */
    public interface Listener extends AdapterView.OnItemClickListener {

        /** settingId: 2 onion, 3 grid. */
        void onSettingToggled(int settingId, boolean checked);
    }

    /**
     * Set by the owner before the menu shows and updated by the toggles.
     */
    public boolean onionEnabled;
    public boolean gridEnabled;

    private final String[] titles;
    private final Listener listener;

    public MoreMenuAdapter(Context context, Listener listener) {
        titles = context.getResources().getStringArray(R.array.stage_more_menu);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every field below is reset on each call.
        View row = null != convertView ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_menu, parent, false);
        ((TextView) row.findViewById(R.id.title)).setText(titles[position]);
        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.toggle);
        // The listener is removed before setChecked, so restoring a recycled row's state does not
        // fire onCheckedChanged and report a change nobody made.
        toggle.setOnCheckedChangeListener(null);
        toggle.setVisibility(2 == position || 3 == position ? View.VISIBLE : View.GONE);
        // Rows other than 2 get gridEnabled, which has no effect when the toggle is hidden.
        toggle.setChecked(2 == position ? onionEnabled : gridEnabled);
        // One listener serves every toggle, so the tag carries the row position to it.
        toggle.setTag(position);
        toggle.setOnCheckedChangeListener(this);
        return row;
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean checked) {
        // The tag is always set in getView before the listener is attached; any value other than 2
        // is treated as grid.
        int settingId = (Integer) toggle.getTag();
        if (2 == settingId) {
            onionEnabled = checked;
        } else {
            gridEnabled = checked;
        }
        listener.onSettingToggled(settingId, checked);
    }
}
