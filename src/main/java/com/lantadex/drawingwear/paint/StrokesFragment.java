/*
 * Lets the watch user pick a pen colour, the rubber or a stroke size, and keeps the choice in
 * fields that the owner reads back through the getters. Setters called before onCreateView are
 * reflected when the view is built, since it colours the layout and scrolls both lists to the
 * current choice. A colour tap rebuilds the size list, because SizeAdapter draws its samples in
 * mSelectedColor. A size tap only stores its scale.
 */
package com.lantadex.drawingwear.paint;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.custom.OptionView;
import com.lantadex.drawingwear.utils.Utils;

/**
 * Two lists side by side on the conversation's colour: the colours with the rubber as the last
 * row, and the stroke sizes. A tapped row becomes the choice and moves to the centre, where it
 * shows as checked.
 */
public class StrokesFragment extends Fragment {

    /**
     * Order matters: a row's position is its index here, and one extra row after the last colour
     * is the rubber.
     */
    public static int[] OPTIONS_COLORS = {
            0xFF000000, 0xFFFFFFFF, 0xFFE53935, 0xFFFB8C00,
            0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA
    };

    /**
     * Stroke sizes as fractions of the drawing width, as on the phone.
     */
    private static final float[] OPTIONS_STROKE_SCALES = {0.02f, 0.0375f, 0.05f};

    /**
     * Applied to the root layout only in onCreateView, so setting it later does not repaint.
     */
    private int mBackgroundColor = OPTIONS_COLORS[0];
    private int mSelectedColor = OPTIONS_COLORS[0];
    private float mSelectedStrokeScale = OPTIONS_STROKE_SCALES[1];
    /**
     * Picking the rubber leaves mSelectedColor unchanged, so the previous pen colour is
     * remembered.
     */
    private boolean mRubberSelected = false;

    private WearableListView mSizeList = null;

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /**
     * A colour that is not one of OPTIONS_COLORS is the rubber's.
     */
    public void setSelectedColor(int color) {
        mSelectedColor = color;
        // The first list entry gives index 0 and clears the flag; any colour not in the list gives
        // -1 and sets it.
        mRubberSelected = indexOf(color) < 0;
    }

    public void setSelectedStrokeScale(float scale) {
        mSelectedStrokeScale = scale;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public float getSelectedStrokeScale() {
        return mSelectedStrokeScale;
    }

    public boolean isRubberSelected() {
        return mRubberSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.strokes_fragment_layout, container, false);
        layout.setBackgroundColor(mBackgroundColor);

        WearableListView colorList = (WearableListView) layout.findViewById(R.id.strokes_color_list);
        colorList.setAdapter(new ColorAdapter());
        colorList.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                // The tag set in onBindViewHolder is the row's position, so it equals
                // OPTIONS_COLORS.length only for the rubber row.
                int position = (Integer) viewHolder.itemView.getTag();
                mRubberSelected = position == OPTIONS_COLORS.length;
                // On the rubber row the colour is kept, so the size samples stay in the last pen
                // colour.
                if (!mRubberSelected) {
                    mSelectedColor = OPTIONS_COLORS[position];
                }
                // The size samples are drawn in the chosen colour.
                mSizeList.setAdapter(new SizeAdapter());
                // Scrolled back to the current size after the adapter is swapped.
                mSizeList.scrollToPosition(sizeIndex());
            }

            @Override
            public void onTopEmptyRegionClick() {
            }
        });
        // The rubber's row sits just past the colours, at index OPTIONS_COLORS.length, which is 8
        // with the eight colours above.
        colorList.scrollToPosition(mRubberSelected ? OPTIONS_COLORS.length : indexOf(mSelectedColor));

        // Assigned after the colour listener is attached but before any tap can reach it, so that
        // listener finds it set.
        mSizeList = (WearableListView) layout.findViewById(R.id.strokes_size_list);
        mSizeList.setAdapter(new SizeAdapter());
        mSizeList.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                // The tag is the row's position, which indexes OPTIONS_STROKE_SCALES directly.
                mSelectedStrokeScale = OPTIONS_STROKE_SCALES[(Integer) viewHolder.itemView.getTag()];
            }

            @Override
            public void onTopEmptyRegionClick() {
            }
        });
        mSizeList.scrollToPosition(sizeIndex());

        return layout;
    }

    private static int indexOf(int color) {
        for (int i = 0; i < OPTIONS_COLORS.length; i++) {
            if (OPTIONS_COLORS[i] == color) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact float comparison: only a value taken from OPTIONS_STROKE_SCALES matches, and anything
     * else gives -1.
     */
    private int sizeIndex() {
        for (int i = 0; i < OPTIONS_STROKE_SCALES.length; i++) {
            if (OPTIONS_STROKE_SCALES[i] == mSelectedStrokeScale) {
                return i;
            }
        }
        return -1;
    }

    private class ColorAdapter extends WearableListView.Adapter {
        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WearableListView.ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.strokes_color_item, null));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            holder.itemView.setTag(position);
            OptionView option = (OptionView) holder.itemView.findViewById(R.id.color_choice_icon);
            // The last row is the rubber.
            if (position == OPTIONS_COLORS.length) {
                option.setType(OptionView.OptionViewType.Rubber);
            } else {
                option.setColor(OPTIONS_COLORS[position]);
            }
        }

        @Override
        public int getItemCount() {
            // One row more than there are colours, for the rubber.
            return OPTIONS_COLORS.length + 1;
        }
    }

    private class SizeAdapter extends WearableListView.Adapter {
        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WearableListView.ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.strokes_size_item, null));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            holder.itemView.setTag(position);
            OptionView option = (OptionView) holder.itemView.findViewById(R.id.stroke_choice_icon);
            option.setColor(mSelectedColor);
            // Sample size in pixels: on a 320 px wide screen the three scales give 6, 12 and 16
            // after truncation.
            option.setSize((int) (Utils.getScreenWidth() * OPTIONS_STROKE_SCALES[position]));
        }

        @Override
        public int getItemCount() {
            return OPTIONS_STROKE_SCALES.length;
        }
    }
}
