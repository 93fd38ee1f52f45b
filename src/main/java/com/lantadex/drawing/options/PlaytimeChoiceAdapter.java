/*
 * Supplies a list adapter with one row per duration title, three in all, read once from the owning
 * preferences fragment's string resources. Each row is inflated from a layout, or reused when the
 * list passes one back, and getView always resets both its text and icon. The row position alone
 * links a title to its short, medium or long icon.
 */
package com.lantadex.drawing.options;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.TextView;

class PlaytimeChoiceAdapter extends BaseAdapter {
    final PreferencesFragment preferencesFragment;
    String[] durationTitles;
    PlaytimeChoiceAdapter(PreferencesFragment preferencesFragment) {
        super();
        this.preferencesFragment = preferencesFragment;

        // The array order fixes row positions: index 0, 1 and 2 must line up with the icon
        // branches in getView.
        durationTitles = new String[]{preferencesFragment.getString(R.string.customizeReceivedVideoDuration_short_title),
                preferencesFragment.getString(R.string.customizeReceivedVideoDuration_medium_title),
                preferencesFragment.getString(R.string.customizeReceivedVideoDuration_long_title)};
    }

    @Override
    public int getCount() {
        return durationTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = preferencesFragment.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.playtime_choice_item, null, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.playtime_choice_item_text);
        text.setText(durationTitles[position]);
        ImageView icon = (ImageView) convertView.findViewById(R.id.playtime_choice_icon);
        // Any position above 1 falls to the long icon; with three titles that is only position 2.
        if (position == 0) {
            icon.setImageResource(R.drawable.ic_duration_short);
        } else if (position == 1) {
            icon.setImageResource(R.drawable.ic_duration_medium);
        } else {
            icon.setImageResource(R.drawable.ic_duration_long);
        }
        return convertView;
    }
}
