/*
 * The constructor fixes speed and invDamp once, and getInterpolation keeps no other state. Each
 * value is the sine term divided by speed, scaled by (1 - t3) squared and added to 1.
 */
package com.lantadex.drawing.custom;

import android.view.animation.Interpolator;

/**
 * A damped sine oscillation added to 1, so values swing around the end point before settling.
 */
public class ElasticOutInterpolator implements Interpolator {

    private float speed, invDamp;
    private static final float hPI = .5f * (float)Math.PI;

    public ElasticOutInterpolator(float springVelocityIn, float springDampIn) {
        // With the (0, 0.125) arguments used in this package, speed is 1 and invDamp is 8. A
        // velocity of 1 gives speed 0 and divides by zero below.
        speed = (float) (Math.sin(hPI) - Math.sin(springVelocityIn * hPI));
        invDamp = 1 / springDampIn;
    }

    @Override
    public float getInterpolation(float t) {
        float t2 = CubicBezierTimeInterpolator.ACCELERATE.getInterpolation(t);
        float t3 = CubicBezierTimeInterpolator.DECELERATE.getInterpolation(t);
        // Wherever t3 equals 1 the product is 0 and the result is exactly 1.
        return ((float) Math.sin(hPI * t2 * invDamp - speed)) / speed * (1 - t3) * (1 - t3) + 1;
    }
}
