/*
 * Supplies the rows of the line-colour picker dialog. Each of the seven rows pairs a localized
 * colour name with a circle filled from the shared palette at the same index, so row order must
 * match both the palette order and the colour switch in PreferencesFragment.
 */
package com.lantadex.drawing.options;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.CircleView;
import com.lantadex.drawing.custom.TextView;

class ColorChoiceAdapter extends BaseAdapter {
    final PreferencesFragment fragment;

    ColorChoiceAdapter(PreferencesFragment fragment) {
        super();
        this.fragment = fragment;

        // names depend on the fragment, so they are filled once it is set
        colorNames = new String[] {
                fragment.getString(R.string.customizeLineColor_black_title),
                fragment.getString(R.string.customizeLineColor_brown_title),
                fragment.getString(R.string.customizeLineColor_red_title),
                fragment.getString(R.string.customizeLineColor_pink_title),
                fragment.getString(R.string.customizeLineColor_blue_title),
                fragment.getString(R.string.customizeLineColor_green_title),
                fragment.getString(R.string.customizeLineColor_yellow_title)
        };
    }

    String [] colorNames;

    @Override
    public int getCount() {
        // The count follows the names, so the palette must hold at least as many entries as there
        // are names, or getView throws on the missing index.
        return colorNames.length;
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
            // Only a fresh row is inflated here; a recycled convertView is reused and just rebound
            // with this position's text and colour.
            convertView = layoutInflater.inflate(R.layout.color_choise_item, null, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.color_choice_item_text);
        textView.setText(colorNames[position]);

        CircleView circle = (CircleView) convertView.findViewById(R.id.color_choice_icon);
        // Reads the palette at the row's own index, e.g. row 2 gets palette[2], which the
        // preferences list describes as red.
        circle.setColor(PreferencesFragment.palette[position]);

        return convertView;
    }
};
