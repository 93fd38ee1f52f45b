package com.lantadex.drawing.painter;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.lantadex.drawing.custom.ElasticOutInterpolator;
import com.lantadex.drawing.utils.AppUtils;

/**
 * Grows and fades the target in from zero size with an elastic ease-out; the listener receives the
 * set's events.
 */
final class PainterAnimations$2 implements Runnable {
    final int val$type;
    final View val$target;
    final Animation.AnimationListener val$listener;
    final int val$offset;
    final int val$duration;

    PainterAnimations$2(int i, View view, Animation.AnimationListener animationListener, int i2, int i3) {
        this.val$type = i;
        this.val$target = view;
        this.val$listener = animationListener;
        this.val$offset = i2;
        this.val$duration = i3;
    }

    @Override
    public void run() {
        // The pivot distance is the full screen height, so the view appears to come from far
        // outside itself.
        float screenHeight = (float) AppUtils.getScreenHeight();
        AnimationSet animationSet = new AnimationSet( true);
        switch (this.val$type) {
            case 0:
                // Type 0 grows from a pivot one screen height above the view's top, type 1 from
                // one screen height below it. Any other type only fades in.
                animationSet.addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, (float) (this.val$target.getWidth() / 2), -screenHeight));
                break;
            case 1:
                animationSet.addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, (float) (this.val$target.getWidth() / 2), screenHeight));
                break;
        }
        animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        animationSet.setAnimationListener(this.val$listener);
        animationSet.setStartOffset((long) this.val$offset);
        animationSet.setDuration((long) this.val$duration);
        animationSet.setInterpolator(new ElasticOutInterpolator(0.0f, 0.125f));
        this.val$target.startAnimation(animationSet);
    }
}
