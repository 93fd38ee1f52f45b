package com.lantadex.drawing.painter;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

/**
 * Sets the height from an Integer animator. requestLayout is needed for each new value to take
 * effect.
 */
final class PainterAnimations$4 implements ValueAnimator.AnimatorUpdateListener {
    final RelativeLayout.LayoutParams val$mParam;
    final RelativeLayout val$mChange;

    PainterAnimations$4(RelativeLayout.LayoutParams layoutParams, RelativeLayout relativeLayout) {
        this.val$mParam = layoutParams;
        this.val$mChange = relativeLayout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.val$mParam.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        this.val$mChange.requestLayout();
    }
}
