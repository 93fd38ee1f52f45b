package com.lantadex.drawing.painter;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.lantadex.drawing.custom.CubicBezierInterpolator2;
import com.lantadex.drawing.utils.CiaoApplication;

/**
 * Shrinks and fades the target out. Fill-after keeps it hidden once the animation ends.
 */
final class PainterAnimations$1 implements Runnable {
    final View val$target;
    final int val$type;
    final int val$offset;
    final int val$duration;

    PainterAnimations$1(View view, int i, int i2, int i3) {
        this.val$target = view;
        this.val$type = i;
        this.val$offset = i2;
        this.val$duration = i3;
    }

    @Override
    public void run() {
        // Half of the display height left over after the target's height.
        int posY = (CiaoApplication.getAppContext().getResources().getDisplayMetrics().heightPixels - this.val$target.getHeight()) / 2;
        AnimationSet set = new AnimationSet(true);
        switch (this.val$type) {
            case 0:
                // Type 0 shrinks toward a point posY above the view, type 1 toward posY below its
                // bottom, and type 4 toward its centre. Any other type only fades.
                set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, (float) (this.val$target.getWidth() / 2), (float) (-posY)));
                break;
            case 1:
                set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, (float) (this.val$target.getWidth() / 2), (float) (this.val$target.getHeight() + posY)));
                break;
            case 4:
                set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, (float) (this.val$target.getWidth() / 2), (float) (this.val$target.getHeight() / 2)));
                break;
        }
        set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        set.setFillAfter(true);
        // Starts after offset ms, runs for duration ms and accelerates.
        set.setStartOffset((long) this.val$offset);
        set.setDuration((long) this.val$duration);
        set.setInterpolator(CubicBezierInterpolator2.ACCELERATE);
        this.val$target.startAnimation(set);
    }
}
