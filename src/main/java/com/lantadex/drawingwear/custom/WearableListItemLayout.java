/*
 * List row with an icon circle and a name that reacts to its distance from the center of a
 * WearableListView. When centered, the name is fully opaque, the circle gets the center drawable
 * and grows from 0.77 to full scale. When off center, the name fades to half alpha, the circle
 * gets the non-center drawable and shrinks back to 0.77. Both changes use a 200 ms elastic
 * animation.
 */
package com.lantadex.drawingwear.custom;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.ElasticOutInterpolator;

public class WearableListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private ImageView mCircle;
    private TextView mName;
    /**
     * Alpha of the name while the row is not centered, fixed at 0.5.
     */
    private final float mFadedTextAlpha;

    public WearableListItemLayout(Context context) {
        this(context, null);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFadedTextAlpha = 0.5f;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCircle = (ImageView) findViewById(R.id.item_icon);
        // The cast is to this package's TextView, so item_name must be declared with that class.
        mName = (TextView) findViewById(R.id.item_name);
    }

    @Override
    public void onCenterPosition(boolean animate) {
        mName.setAlpha(1.f);
        mCircle.setBackgroundResource(R.drawable.play_center_circle_drawable);

        // Exact comparison: the grow animation starts only from the resting scale of 0.77, so it
        // does not start when the scale is at 1 or somewhere between the two.
        if(mCircle.getScaleX() == .77f) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(mCircle, "scaleX", .77f, 1.f),
                    ObjectAnimator.ofFloat(mCircle, "scaleY", .77f, 1.f));
            set.setDuration(200);

            set.setInterpolator(new ElasticOutInterpolator(.0f, .125f));
            set.start();
        }
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        mName.setAlpha(mFadedTextAlpha);
        mCircle.setBackgroundResource(R.drawable.play_noncenter_circle_drawable);

        // Mirror of the centered case: the shrink animation starts only from exactly 1, so it does
        // not start when the scale is already 0.77 or in between.
        if(mCircle.getScaleX() == 1.f) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(mCircle, "scaleX", 1.f, .77f),
                    ObjectAnimator.ofFloat(mCircle, "scaleY", 1.f, .77f));
            set.setDuration(200);

            set.setInterpolator(new ElasticOutInterpolator(.0f, .125f));
            set.start();
        }
    }
}
