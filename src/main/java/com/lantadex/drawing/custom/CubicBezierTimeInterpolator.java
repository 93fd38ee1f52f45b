package com.lantadex.drawing.custom;

import android.animation.TimeInterpolator;
import android.graphics.PointF;

/**
 * Implements a cubic-bezier curve.
 */
public class CubicBezierTimeInterpolator implements TimeInterpolator {

    /**
     * For DECELERATE the x coefficients are a = 0.4, b = 0.6, c = 0 and the y ones are a = -2, b =
     * 3, c = 0. At t = 0.5, x = 0.2 and y = 0.5, so input 0.2 returns 0.5.
     */
    public static final CubicBezierTimeInterpolator DECELERATE = new CubicBezierTimeInterpolator(0f, 0f, 0.2f, 1f);
    public static final CubicBezierTimeInterpolator ACCELERATE = new CubicBezierTimeInterpolator(0.4f, 0f, 1f, 1f);
    public static final CubicBezierTimeInterpolator STANDARD = new CubicBezierTimeInterpolator(0.4f, 0f, 0.2f, 1f);

    /**
     * Control points, kept by reference. The curve ends stay fixed at (0,0) and (1,1).
     */
    protected PointF startPoint, endPoint;
    protected PointF coeffA = new PointF();
    protected PointF coeffB = new PointF();
    protected PointF coeffC = new PointF();

    /**
     * Initialize the instance with start and end points of cubic-bezier curve.
     *
     * @param startPoint The first point of cubic-bezier curve determines the slope of the curve at start point
     * @param endPoint The second point of cubic-bezier curve determines the slope of the curve at end point
     */
    public CubicBezierTimeInterpolator(PointF startPoint, PointF endPoint) {
        super();

        // Check if the values are valid (for X axis) -> the X values must be in the range [0, 1]
        if (startPoint.x < 0f || startPoint.x > 1f) {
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
    public CubicBezierTimeInterpolator(float startX, float startY, float endX, float endY) {
        this(new PointF(startX, startY), new PointF(endX, endY));
    }

    /**
     * Gets an interpolated value.
     *
     * @param input The current time as a value that goes from [0,1]
     * @return Interpolated value.
     */
    @Override
    public float getInterpolation(float input) {
        // The output is not clamped to [0, 1].
        return sampleY(solveT(input));
    }

    protected float sampleY (float t) {
        coeffC.y = 3.0f * startPoint.y;
        coeffB.y = 3.0f * (endPoint.y - startPoint.y) - coeffC.y;
        coeffA.y = 1.0f - coeffC.y - coeffB.y;

        return ((coeffA.y * t + coeffB.y) * t + coeffC.y) * t;
    }

    /**
     * We know the y value, we need try to solve t using x(t) (i.e. the input value to x can be based on time)
     */
    protected float solveT (float y) {
        // Newton iteration seeded with the input itself. It allows up to 13 refinements and exits
        // once x(t) is within 0.001 of the input.
        float t2 = y;

        for (int i = 1; i < 14; i++) {
            float x2 = sampleX(t2) - y;

            if (Math.abs(x2) < 0.001d) {
                break;
            }

            // The slope uses the coefficients set by the sampleX call just above, so that order
            // must stay.
            float d2 = slopeX(t2);
            t2 -= x2 / d2;
        }

        return t2;
    }

    private float slopeX(float t) {
        // x'(t) = 3a t^2 + 2b t + c.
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
