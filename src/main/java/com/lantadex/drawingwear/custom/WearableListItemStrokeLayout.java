/*
 * List row that checks its OptionView while the row is centered in a WearableListView and unchecks
 * it otherwise. The view is found in onFinishInflate, so the layout must contain
 * stroke_choice_icon before any proximity callback arrives.
 */
package com.lantadex.drawingwear.custom;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;

public class WearableListItemStrokeLayout extends RelativeLayout implements WearableListView.OnCenterProximityListener {

    private OptionView mStrokeView;

    public WearableListItemStrokeLayout(Context context) {
        this(context, null);
    }

    public WearableListItemStrokeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListItemStrokeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mStrokeView = (OptionView) findViewById(R.id.stroke_choice_icon);
    }

    /**
     * The animate flag is ignored; setChecked invalidates, so the stroke option is redrawn with
     * the white background of the checked state.
     */
    @Override
    public void onCenterPosition(boolean animate) {
        mStrokeView.setChecked(true);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        mStrokeView.setChecked(false);
    }
}
