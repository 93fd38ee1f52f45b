/*
 * Supplies the gallery grid's square thumbnails, one per content URI in the fragment's imagePaths
 * list, each loaded through Universal Image Loader. It reads the fragment's selectedPosition so
 * that the cell currently shown enlarged in the preview is drawn fully transparent and not
 * reloaded, leaving the preview to stand in for it. Cell views are recycled, with their image view
 * cached in a ViewHolder on the view tag.
 */
package com.lantadex.drawing.background;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.lantadex.drawing.R;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.gestureimageview.GestureImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

class GalleryBackgroundAdapter extends BaseAdapter {

    final GalleryBackgroundFragment fragment;

    GalleryBackgroundAdapter(GalleryBackgroundFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.imagePaths.size();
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
        // Same sizing as the colour grid: screen width minus four margins, split into three
        // columns.
        final int itemSize = (AppUtils.getScreenWidth() - (fragment.gridMargin * 4)) / 3;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gallery_bg_item_layout, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            holder = new ViewHolder();
            holder.imageView = (GestureImageView) convertView.findViewById(R.id.gallery_bg_item);
            // Thumbnail mode is set once, when the cell is created, and carries over when the view
            // is recycled.
            holder.imageView.setThumbnailMode(true);
            convertView.setTag(holder);
        } else {
            // A recycled view already holds its ViewHolder from the branch above.
            holder = (ViewHolder) convertView.getTag();
        }

        // The selected cell is made invisible rather than removed, so the grid layout does not
        // shift while the preview covers it.
        if (fragment.selectedPosition == position) {
            convertView.setAlpha(0f);
        } else {
            convertView.setAlpha(1f);
        }

        // Loading is skipped for the selected cell; once the preview closes, selectedPosition is
        // -1 and the next refresh loads it again.
        if (fragment.selectedPosition != position) {
            ImageLoader.getInstance().displayImage(fragment.imagePaths.get(position), holder.imageView);
        }
        return convertView;
    }
}
