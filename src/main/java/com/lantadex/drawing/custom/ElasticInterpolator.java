/*
 * Output below halfway comes from CubicBezierInterpolator.ACCELERATE at doubled input; from
 * halfway on it is a sine swing around 1 whose size shrinks linearly to zero.
 */
package com.lantadex.drawing.custom;

import android.view.animation.Interpolator;

/**
 * Implements an elastic curve: accelerates during the first half, then oscillates
 * around 1 with a decreasing amplitude.
 */
public class ElasticInterpolator implements Interpolator {

    private float amplitude;
    private float frequency;
    private float offset;


    public ElasticInterpolator(float amplitude, float frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
        this.offset = offset;
    }

    @Override
    public float getInterpolation(float input) {

        float percentageDone = CubicBezierInterpolator.ACCELERATE.getInterpolation(2f * input);

        if(input >= 0.5f) {
            percentageDone = (input - 0.5f);
            percentageDone *= 2;

            // Input 0.75 gives p = 0.5; with frequency 1, sin(pi) = 0 so the value is 1, and at
            // input 1 the (1 - p) factor makes it exactly 1.
            percentageDone = (1 - percentageDone) * ((float) Math.sin(percentageDone * (2 * Math.PI) * frequency) * amplitude) + 1;
        }

        return percentageDone;
    }

}
