package com.lantadex.drawing.painter;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

/**
 * Blends the background between two RGB colors; alpha is always fully opaque.
 */
final class PainterAnimations$5 implements ValueAnimator.AnimatorUpdateListener {
    final float val$fStartR;
    final float val$fEndR;
    final float val$fStartG;
    final float val$fEndG;
    final float val$fStartB;
    final float val$fEndB;
    final RelativeLayout val$mChange;

    PainterAnimations$5(float f, float f2, float f3, float f4, float f5, float f6, RelativeLayout relativeLayout) {
        this.val$fStartR = f;
        this.val$fEndR = f2;
        this.val$fStartG = f3;
        this.val$fEndG = f4;
        this.val$fStartB = f5;
        this.val$fEndB = f6;
        this.val$mChange = relativeLayout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // channel = (start - end) * f + end, so f = 1 gives the start color and f = 0 the end.
        // Example: start 200, end 100, f 0.5 gives 150. Each channel is masked to 8 bits.
        this.val$mChange.setBackgroundColor(-16777216 | (((((int) (((((float) this.val$fStartR) - ((float) this.val$fEndR)) * ((Float) valueAnimator.getAnimatedValue()).floatValue()) + ((float) this.val$fEndR))) << 16) & 16711680) | ((((int) (((((float) this.val$fStartG) - ((float) this.val$fEndG)) * ((Float) valueAnimator.getAnimatedValue()).floatValue()) + ((float) this.val$fEndG))) << 8) & 65280) | (((int) (((((float) this.val$fStartB) - ((float) this.val$fEndB)) * ((Float) valueAnimator.getAnimatedValue()).floatValue()) + ((float) this.val$fEndB))) & 255)));
        this.val$mChange.requestLayout();
    }
}
