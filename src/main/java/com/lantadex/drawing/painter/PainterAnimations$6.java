package com.lantadex.drawing.painter;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Sets a FrameLayout top margin from an Integer animator. requestLayout applies each value.
 */
final class PainterAnimations$6 implements ValueAnimator.AnimatorUpdateListener {
    final FrameLayout.LayoutParams val$mParam;
    final RelativeLayout val$mChange;

    PainterAnimations$6(FrameLayout.LayoutParams layoutParams, RelativeLayout relativeLayout) {
        this.val$mParam = layoutParams;
        this.val$mChange = relativeLayout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.val$mParam.topMargin = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        this.val$mChange.requestLayout();
    }
}
