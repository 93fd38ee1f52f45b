package com.lantadex.drawingwear.custom;

import android.view.animation.Interpolator;

/**
 * A damped sine oscillation added to 1, so values swing around the end point before settling.
 */
public class SpringInterpolator implements Interpolator {

    private float speed, invDamp;
    private static final float hPI = .5f * (float)Math.PI;

    public SpringInterpolator(float springVelocityIn, float springDampIn) {
        // With the (0, 0.125) arguments used in this package, speed is 1 and invDamp is 8. A
        // velocity of 1 gives speed 0 and divides by zero below.
        speed = (float) (Math.sin(hPI) - Math.sin(springVelocityIn * hPI));
        invDamp = 1 / springDampIn;
    }

    @Override
    public float getInterpolation(float t) {
        float t2 = CubicBezierTimeInterpolator.EXIT_ANIMATION_INTERPOLATOR.getInterpolation(t);
        float t3 = CubicBezierTimeInterpolator.ENTER_ANIMATION_INTERPOLATOR.getInterpolation(t);
        return ((float) Math.sin(hPI * t2 * invDamp - speed)) / speed * (1 - t3) * (1 - t3) + 1;
    }
}
