/*
 * Static helpers for view animations. color2String formats a color int as an opaque hex string.
 * materializeView fades a view in once it has been laid out, and also scales it for the two
 * vertical transition codes. resizeViewGroup animates a RelativeLayout's top margin, its height
 * and, when the two colors differ, its background color, all in one AnimatorSet. resizeViewGroup
 * writes straight into the layout's existing LayoutParams, so those must be
 * RelativeLayout.LayoutParams or the cast throws.
 */
package com.lantadex.drawingwear.custom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;
import com.lantadex.drawing.custom.ElasticOutInterpolator;
import com.lantadex.drawingwear.utils.Utils;

public class AnimationConsts {

    public static final int ANIMATION_DURATION = 600;

    /**
     * Direction codes passed as materializeView's to argument; only UP and DOWN add a scale, while
     * LEFT, RIGHT and CENTER take the default branch and only fade in.
     */
    public static final int TRANSITION_VIEW_UP = 0;
    public static final int TRANSITION_VIEW_DOWN = 1;
    public static final int TRANSITION_VIEW_LEFT = 2;
    public static final int TRANSITION_VIEW_RIGHT = 3;
    public static final int TRANSITION_VIEW_CENTER = 4;

    /**
     * The alpha byte is dropped and FF is always written, so 0x3312AB34 gives "#FF12AB34"; the
     * trailing & 0xFF after each shift keeps exactly one byte even when the high bit is set and
     * the shift sign-extends.
     */
    public static String color2String(int color) {
        int r = ((color & 0x00FF0000) >> 16) & 0x000000FF;
        int g = ((color & 0x0000FF00) >> 8) & 0x000000FF;
        int b = (color & 0x000000FF);
        return String.format("#FF%02X%02X%02X", r, g, b);
    }

    public static void materializeView(final View view, final int offset, final int duration, final int to, final Animation.AnimationListener listener) {
        // Posting defers the work until the view has been laid out, so getWidth() below returns
        // the real width for the horizontal pivot instead of 0.
        view.post(new Runnable() {
            @Override
            public void run() {
                float pivotY = Utils.getScreenHeight();

                // Passing true makes the children share this set's interpolator, so the elastic
                // interpolator set below drives both the scale and the alpha.
                AnimationSet as = new AnimationSet(true);

                // Only vertical transitions add a scale animation, pivoting far above or below the view
                switch (to) {
                    case TRANSITION_VIEW_UP:
                        // With a screen height of 400 px the pivot lies at y = -400, above the
                        // view; DOWN keeps +400, below it.
                        pivotY = -pivotY;
                        ScaleAnimation sa = new ScaleAnimation(.0f, 1.f, .0f, 1.f, view.getWidth() / 2, pivotY);
                        as.addAnimation(sa);
                        break;

                    case TRANSITION_VIEW_DOWN:
                        ScaleAnimation saDown = new ScaleAnimation(.0f, 1.f, .0f, 1.f, view.getWidth() / 2, pivotY);
                        as.addAnimation(saDown);
                        break;

                    default:
                        break;
                }

                as.addAnimation(new AlphaAnimation(.0f, 1.f));
                as.setAnimationListener(listener);
                // The offset delays the start and the duration applies to every child, including
                // the fade added for all directions.
                as.setStartOffset(offset);
                as.setDuration(duration);
                as.setInterpolator(new ElasticOutInterpolator(0, 0.125f));
                view.startAnimation(as);
            }
        });
    }

    public static void resizeViewGroup(final RelativeLayout aLayout, int yFrom, int yTo, int heightFrom, int heightTo, int srcColor, int dstColor, int duration, Animator.AnimatorListener aListener) {

        // Channels are kept as floats so the update can compute s + (d - s) * f; red 0x20 going to
        // 0xA0 at f = 0.5 gives 32 + 64 = 96 (0x60).
        final float sR = ((srcColor >> 16) & 0xFF);
        final float sG = ((srcColor >> 8) & 0xFF);
        final float sB = (srcColor & 0xFF);

        final float dR = ((dstColor >> 16) & 0xFF);
        final float dG = ((dstColor >> 8) & 0xFF);
        final float dB = (dstColor & 0xFF);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) aLayout.getLayoutParams();
        // The margin is zeroed before start; the first translation update then overwrites it with
        // yFrom.
        params.topMargin = 0;

        ValueAnimator traslation = ValueAnimator.ofInt(yFrom, yTo);
        traslation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt produces Integer values, which is why the animated value is unboxed with
                // an Integer cast.
                params.topMargin = (Integer) animation.getAnimatedValue();
                aLayout.requestLayout();
            }
        });

        ValueAnimator size = ValueAnimator.ofInt(heightFrom, heightTo);

        size.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                aLayout.requestLayout();
            }
        });

        // Stays null when the colors match; the later playTogether repeats the same comparison, so
        // a null animator is never added to the set.
        ValueAnimator vaF = null;

        if (dstColor != srcColor) {
            vaF = ValueAnimator.ofFloat(.0f, 1.0f);
            vaF.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int r = (int) (((dR - sR) * ((Float) animation.getAnimatedValue())) + sR);
                    int g = (int) (((dG - sG) * ((Float) animation.getAnimatedValue())) + sG);
                    int b = (int) (((dB - sB) * ((Float) animation.getAnimatedValue())) + sB);
                    // Alpha is forced to FF, so any alpha in srcColor or dstColor has no effect.
                    aLayout.setBackgroundColor(0xff000000 | ((r << 16) & 0x00ff0000) | ((g << 8) & 0x0000ff00) | (b & 0x000000ff));
                    aLayout.requestLayout();
                }
            });
        }

        AnimatorSet set = new AnimatorSet();
        if (aListener != null)
            set.addListener(aListener);

        if (srcColor != dstColor)
            set.playTogether(vaF, traslation, size);
        else
            set.playTogether(traslation, size);

        // The set's interpolator and duration are applied to all three child animators, so margin,
        // height and color move in step.
        set.setInterpolator(CubicBezierTimeInterpolator.STANDARD);
        set.setDuration(duration);
        set.start();
    }
}
