/*
 * Feeds a three-column grid of colour swatches from the owning ColorBackgroundFragment, reading
 * its palette, order and gridMargin fields directly. Each cell is a square sized from the screen
 * width, and its swatch view's background is tinted with the palette colour that the order array
 * picks for that position.
 */
package com.lantadex.drawing.background;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.lantadex.drawing.R;
import com.lantadex.drawing.utils.AppUtils;

class ColorBackgroundAdapter extends BaseAdapter {

    final ColorBackgroundFragment fragment;

    ColorBackgroundAdapter(ColorBackgroundFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.palette.length;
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
        // Three equal columns share the width left after four margins, e.g. a 1080 px screen with
        // a 12 px margin gives (1080 - 48) / 3 = 344 px per side.
        final int itemSize = (AppUtils.getScreenWidth() - (fragment.gridMargin * 4)) / 3;
        // A view is inflated and sized only when no recycled view is offered; a reused view keeps
        // its size and only gets a new tint.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.color_bg_item_layout, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        }

        View view = convertView.findViewById(R.id.color_bg_item);
        // order maps grid position to palette index, so each entry below palette.length must be a
        // valid palette index. SRC_IN keeps the drawable's shape and replaces its colour.
        view.getBackground().setColorFilter(new PorterDuffColorFilter(fragment.palette[fragment.order[position]], PorterDuff.Mode.SRC_IN));
        return convertView;
    }
}
