/*
 * List row that checks its OptionView while the row is centered in a WearableListView and unchecks
 * it otherwise, which switches the option's background between solid and translucent white. The
 * view is found in onFinishInflate, so the callbacks rely on the layout containing
 * color_choice_icon.
 */
package com.lantadex.drawingwear.custom;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;

public class WearableListItemColorLayout extends RelativeLayout implements WearableListView.OnCenterProximityListener {

    private OptionView mColorView;

    public WearableListItemColorLayout(Context context) {
        this(context, null);
    }

    public WearableListItemColorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListItemColorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mColorView = (OptionView) findViewById(R.id.color_choice_icon);
    }

    /**
     * The animate flag is ignored; setChecked invalidates, and the redraw shows the new state.
     */
    @Override
    public void onCenterPosition(boolean animate) {
        mColorView.setChecked(true);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        mColorView.setChecked(false);
    }
}
