/*
 * Maps an animation fraction to progress along a cubic Bezier from (0,0) to (1,1). solveT inverts
 * the x polynomial by Newton steps, then sampleY evaluates the y polynomial at the parameter
 * found. Both polynomials are rebuilt from the control points on every call into the coeff fields.
 * Those fields are shared scratch state, so calls on one instance must not overlap.
 */
package com.lantadex.drawing.custom;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/**
 * Implements a cubic-bezier curve.
 */
public class CubicBezierInterpolator implements Interpolator {

    /**
     * Decelerating curve
     */
    public static final CubicBezierInterpolator DECELERATE = new CubicBezierInterpolator(0f, 0f, 0.2f, 1f);

    /**
     * Fast out, slow in curve
     */
    public static final CubicBezierInterpolator STANDARD = new CubicBezierInterpolator(0.4f, 0f, 0.2f, 1f);

    /**
     * Slow start that reaches full speed at the end.
     */
    public static final CubicBezierInterpolator ACCELERATE = new CubicBezierInterpolator(0.4f, 0f, 1f, 1f);

    /**
     * Control points of a curve whose ends are fixed at (0,0) and (1,1). They are stored by
     * reference, so mutating the caller's PointF changes the curve.
     */
    protected PointF startPoint, endPoint;
    /**
     * Scratch coefficients: the x components are written by sampleX and read by slopeX, the y
     * components by sampleY.
     */
    protected PointF coeffA = new PointF();
    protected PointF coeffB = new PointF();
    protected PointF coeffC = new PointF();

    /**
     * Initialize the instance with start and end points of cubic-bezier curve.
     *
     * @param startPoint The first point of cubic-bezier curve determines the slope of the curve at start point
     * @param endPoint The second point of cubic-bezier curve determines the slope of the curve at end point
     */
    public CubicBezierInterpolator(PointF startPoint, PointF endPoint) {
        super();

        // Check if the values are valid (for X axis) -> the X values must be in the range [0, 1]
        if (startPoint.x < 0f || startPoint.x > 1f) {
            // Only x is checked, so y values outside [0, 1] are accepted and make the curve
            // overshoot or undershoot.
            throw new IllegalArgumentException("startX value must be in the range [0, 1]");
        }

        if (endPoint.x < 0f || endPoint.x > 1f) {
            throw new IllegalArgumentException("endX value must be in the range [0, 1]");
        }

        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    /**
     * Initialize the instance with start and end points of cubic-bezier curve.
     *
     * @param startX X-coordinate of the first point determines the slope of the curve at start point
     * @param startY Y-coordinate of the first point determines the slope of the curve at start point
     * @param endX X-coordinate of the second point determines the slope of the curve at end point
     * @param endY Y-coordinate of the second point determines the slope of the curve at end point
     */
    public CubicBezierInterpolator(float startX, float startY, float endX, float endY) {
        // Both points are fresh PointF objects, so a curve built this way cannot be changed
        // through a caller's point.
        this(new PointF(startX, startY), new PointF(endX, endY));
    }

    public CubicBezierInterpolator(double startX, double startY, double endX, double endY) {
        // The doubles are narrowed to float before the same range checks run.
        this((float) startX, (float) startY, (float) endX, (float) endY);
    }

    @Override
    public float getInterpolation(float input) {
        // The result is not clamped, so curves with Y outside [0, 1] return values outside it.
        return sampleY(solveT(input));
    }

    protected float sampleY (float t) {
        // y(t) = a t^3 + b t^2 + c t with c = 3y1, b = 3(y2 - y1) - c and a = 1 - c - b. For
        // STANDARD, c = 0, b = 3 and a = -2, so t = 0.5 gives 0.5.
        coeffC.y = 3.0f * startPoint.y;
        coeffB.y = 3.0f * (endPoint.y - startPoint.y) - coeffC.y;
        coeffA.y = 1.0f - coeffC.y - coeffB.y;

        return ((coeffA.y * t + coeffB.y) * t + coeffC.y) * t;
    }

    /**
     * We know the y value, we need try to solve t using x(t) (i.e. the input value to x can be based on time)
     */
    protected float solveT (float y) {
        // Newton's method starting from t = input. It runs at most 13 steps and stops once |x(t) -
        // input| < 0.001.
        float t2 = y;

        // Each pass measures the x error at t2 and, unless it is within the tolerance, moves t2 by
        // error over slope. For STANDARD with input 0.5: x(0.5) = 0.35 and the slope is 0.6, so t2
        // goes from 0.5 to 0.75, where x = 0.5625, and later passes close in from there.
        for (int i = 1; i < 14; i++) {
            float x2 = sampleX(t2) - y;

            // The tolerance is in x, that is in input time, not in the returned y.
            if (Math.abs(x2) < 0.001d) {
                break;
            }

            // slopeX reads the coefficients that sampleX just wrote, so sampleX must run first in
            // each step.
            float d2 = slopeX(t2);
            t2 -= x2 / d2;
        }

        // If the steps run out before the tolerance is met, the last estimate is returned as it
        // is.
        return t2;
    }

    private float slopeX(float t) {
        // Derivative of x(t): 3a t^2 + 2b t + c.
        return coeffC.x + (2 * coeffB.x + 3 * coeffA.x * t) * t;
    }

    private float sampleX(float t) {
        // `ax t^3 + bx t^2 + cx t' expanded using Horner's rule.
        coeffC.x = 3 * startPoint.x;
        coeffB.x = 3 * (endPoint.x - startPoint.x) - coeffC.x;
        coeffA.x = 1 - coeffC.x - coeffB.x;
        return ((coeffA.x * t + coeffB.x) * t + coeffC.x) * t;
    }

}
