/*
 * Supplies the three rows of the stroke-width picker dialog, each a localized size name beside a
 * preview dot scaled from the screen width. Positions 0 to 2 match the scales PreferencesFragment
 * stores, so the preview sizes and the saved values use the same fractions.
 */
package com.lantadex.drawing.options;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.OptionView;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.utils.AppUtils;

class StrokeWidthAdapter extends BaseAdapter {
    final PreferencesFragment fragment;

    StrokeWidthAdapter(PreferencesFragment fragment) {
        super();
        this.fragment = fragment;

        // names depend on the fragment, so they are filled once it is set
        widthNames = new String[] {
                fragment.getString(R.string.customizeLineWidth_small_title),
                fragment.getString(R.string.customizeLineWidth_medium_title),
                fragment.getString(R.string.customizeLineWidth_large_title)
        };
    }

    String [] widthNames;

    @Override
    public int getCount() {
        // Three names give three rows; getView sets a size only for positions 0 to 2.
        return widthNames.length;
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
        if (convertView==null) {
            LayoutInflater layoutInflater = fragment.getActivity().getLayoutInflater();
            // Only a fresh row is inflated; a recycled convertView is rebound with this position's
            // name and preview.
            convertView = layoutInflater.inflate(R.layout.stroke_choise_item, null, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.stroke_choice_item_text);
        textView.setText(widthNames[position]);

        OptionView preview = (OptionView) convertView.findViewById(R.id.stroke_choice_icon);
        // Every preview uses the same resource colour; only its size differs by row.
        preview.setColor(fragment.getResources().getColor(R.color.stroke_size));
        if (position == 0) {
            // Size is the screen width times the scale, truncated: on a 1080 px wide screen the
            // rows get 21, 40 and 54.
            preview.setSize((int) (AppUtils.getScreenWidth() * 0.02f));
        } else if (position == 1) {
            preview.setSize((int) (AppUtils.getScreenWidth() * 0.0375f));
        } else if (position == 2) {
            preview.setSize((int)(AppUtils.getScreenWidth() * 0.05f));
        }

        return convertView;
    }
};
