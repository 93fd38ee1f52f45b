package com.lantadex.drawing.painter;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Sets a FrameLayout height from an Integer animator. requestLayout applies each value.
 */
final class PainterAnimations$7 implements ValueAnimator.AnimatorUpdateListener {
    final FrameLayout.LayoutParams val$mParam;
    final RelativeLayout val$mChange;

    PainterAnimations$7(FrameLayout.LayoutParams layoutParams, RelativeLayout relativeLayout) {
        this.val$mParam = layoutParams;
        this.val$mChange = relativeLayout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.val$mParam.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        this.val$mChange.requestLayout();
    }
}
