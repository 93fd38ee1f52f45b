/*
 * Static helpers that build and start view animations. Posted view animations shrink and fade a
 * view out or grow and fade it in. Property animators move a layout's top margin and height and
 * blend its background color. Further helpers scale and fade a view vertically and shift the
 * status bar color. One helper estimates how long a sketch's strokes take to replay. The only
 * shared state is currentAnimator, which animateScaleAndAlpha cancels and replaces, so at most one
 * of its sets is tracked at a time.
 */
package com.lantadex.drawing.painter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;
import com.lantadex.drawing.custom.ElasticOutInterpolator;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Sketch;

import java.util.ArrayList;

public class PainterAnimations {
	
	/**
	 * Static, so it is shared across all views; only animateScaleAndAlpha reads or writes it.
	 */
	private static AnimatorSet currentAnimator = null;
	
	/**
	 * Returns the animator without starting it, so the caller must start it or add it to a set.
	 */
	public static ObjectAnimator createAlphaAnimator(View view, float fromAlpha, float toAlpha, int duration, CubicBezierTimeInterpolator interpolator) {
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", new float[] { fromAlpha, toAlpha });
		alphaAnimator.setDuration(duration);
		alphaAnimator.setInterpolator(interpolator);

		return alphaAnimator;
	}

	/**
	 * Posting defers the start until the view's message queue runs it. Shrinks and fades the
	 * target out. Fill-after keeps it hidden once the animation ends.
	 */
	public static void postAnimation(final View view, final int offset, final int duration, final int type) {
		
		view.post(new Runnable() {
			@Override
			public void run() {
				// posY is the gap above the view when it is centered on screen: a screen height of
				// 1920 and a view height of 400 give 760. Type 0 pivots 760 px above the view's
				// top, which is the screen top for a centered view; type 1 pivots that far below
				// its bottom.
				int posY = (CiaoApplication.getAppContext().getResources().getDisplayMetrics().heightPixels - view.getHeight()) / 2;
				AnimationSet set = new AnimationSet(true);
				// Any type other than 0, 1 or 4 adds no scale, so the set only fades.
				switch (type) {
					case 0:
						// The width is halved in integer arithmetic before the cast, so an odd
						// width of 301 gives a pivot x of 150.
						set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, (float) (view.getWidth() / 2), (float) (-posY)));
						break;
					case 1:
						set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, (float) (view.getWidth() / 2), (float) (view.getHeight() + posY)));
						break;
					case 4:
						set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, (float) (view.getWidth() / 2), (float) (view.getHeight() / 2)));
						break;
				}
				set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
				set.setFillAfter(true);
				// The offset delays the start after the posted runnable runs, on top of the queue
				// delay.
				set.setStartOffset((long) offset);
				set.setDuration((long) duration);
				set.setInterpolator(CubicBezierInterpolator.ACCELERATE);
				view.startAnimation(set);
			}
		});
	}

	/**
	 * Runs the reverse of postAnimation: the view grows from zero and fades in. The listener
	 * receives the set's callbacks. There is no fill-after, so the view keeps its own state once
	 * the animation ends.
	 */
	public static void postAnimationWithListener(final View view, final int offset, final int duration, final int type, final Animation.AnimationListener listener) {
		
		view.post(new Runnable() {
			@Override
			public void run() {
				// Pivots use the full screen height rather than the centered gap: type 0 pivots a
				// screen height above the view's top and type 1 a screen height below it. Any
				// other type only fades in.
				float screenHeight = (float) AppUtils.getScreenHeight();
				AnimationSet animationSet = new AnimationSet( true);
				switch (type) {
					case 0:
						animationSet.addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, (float) (view.getWidth() / 2), -screenHeight));
						break;
					case 1:
						animationSet.addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, (float) (view.getWidth() / 2), screenHeight));
						break;
				}
				animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
				animationSet.setAnimationListener(listener);
				animationSet.setStartOffset((long) offset);
				animationSet.setDuration((long) duration);
				animationSet.setInterpolator(new ElasticOutInterpolator(0.0f, 0.125f));
				view.startAnimation(animationSet);
			}
		});
	}

	/**
	 * Animates the top margin and the height, and the background when the colors differ, using one
	 * shared duration and interpolator. The view's layout params must be
	 * RelativeLayout.LayoutParams, or the cast throws.
	 */
	public static void animateRelativeLayout(final RelativeLayout view, int startTop, int endTop, int startHeight, int endHeight, int startColor, int endColor, int duration, final Animator.AnimatorListener listener) {

		// The margin is zeroed at once, before the animator's first update writes startTop.
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.topMargin = 0;

		// Both int animators write into the same params object the view holds, so every update
		// changes the view's live layout.
		ValueAnimator topAnimator = ValueAnimator.ofInt(startTop, endTop);
		topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (Integer) animation.getAnimatedValue();
				view.requestLayout();
            }
        });

		// requestLayout is needed for each new value to take effect.
		ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.height = (Integer) animation.getAnimatedValue();
				view.requestLayout();
			}
		});

		// When the colors are equal this stays null, and the branch below uses the same test to
		// leave it out of the set.
		ValueAnimator colorAnimator = null;
		if (startColor != endColor) {
			colorAnimator = ValueAnimator.ofFloat(1f, 0f);
			colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// channel = (start - end) * f + end, so f = 1 gives the start color and f = 0 the end.
					// Example: start 200, end 100, f 0.5 gives 150.
					float fraction = (Float) animation.getAnimatedValue();

					int r = (int) (fraction * startR + (1-fraction) * endR);
					int g = (int) (fraction * startG + (1-fraction) * endG);
					int b = (int) (fraction * startB + (1-fraction) * endB);
					// Alpha is forced to 0xff, so any alpha in either color is dropped. Each
					// channel stays within 0..255, so the shifts don't overlap: r 150, g 0, b 255
					// gives 0xff9600ff.
					view.setBackgroundColor((0xff << 24) | (r << 16) | (g << 8) | (b));
				}

				// These fields are set once, when the listener is created, by taking each 8-bit
				// channel of the captured colors: 0xffc86432 gives R 200, G 100 and B 50.
				private int startR = (startColor >> 16) & 0xff;
				private int endR   = (endColor >> 16) & 0xff;
				private int startG = (startColor >> 8) & 0xff;
				private int endG   = (endColor >> 8) & 0xff;
				private int startB = startColor & 0xff;
				private int endB   = endColor & 0xff;
			});
		}

		AnimatorSet animations = new AnimatorSet();

		if (listener != null)
			animations.addListener(listener);

		if (endColor != startColor)
			animations.playTogether(colorAnimator, topAnimator, heightAnimator);
		else
			animations.playTogether(topAnimator, heightAnimator);

		// The set's interpolator and duration are applied to every child, so the margin, height
		// and color all move on one timing.
		animations.setInterpolator(CubicBezierTimeInterpolator.STANDARD);
		animations.setDuration(duration);
		animations.start();
	}

	/**
	 * The same as animateRelativeLayout, except the params are cast to FrameLayout.LayoutParams.
	 * The RelativeLayout passed must therefore sit in a FrameLayout, or the cast throws
	 * ClassCastException.
	 */
	public static void animateFrameLayout(final RelativeLayout view, int startTop, int endTop, int startHeight, int endHeight, int startColor, int endColor, int duration, final Animator.AnimatorListener listener) {

		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.topMargin = 0;

		ValueAnimator topAnimator = ValueAnimator.ofInt(startTop, endTop);
		topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.topMargin = (Integer) animation.getAnimatedValue();
				view.requestLayout();
			}
		});

		// requestLayout is needed for each new value to take effect.
		ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.height = (Integer) animation.getAnimatedValue();
				view.requestLayout();
			}
		});

		ValueAnimator colorAnimator = null;
		if (startColor != endColor) {
			colorAnimator = ValueAnimator.ofFloat(1f, 0f);
			// Blends with the same formula as animateRelativeLayout: f runs from 1 (start color)
			// down to 0 (end color).
			colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// channel = (start - end) * f + end, so f = 1 gives the start color and f = 0 the end.
					// Example: start 200, end 100, f 0.5 gives 150.
					float fraction = (Float) animation.getAnimatedValue();

					int r = (int) (fraction * startR + (1-fraction) * endR);
					int g = (int) (fraction * startG + (1-fraction) * endG);
					int b = (int) (fraction * startB + (1-fraction) * endB);
					view.setBackgroundColor((0xff << 24) | (r << 16) | (g << 8) | (b));
				}

				private int startR = (startColor >> 16) & 0xff;
				private int endR   = (endColor >> 16) & 0xff;
				private int startG = (startColor >> 8) & 0xff;
				private int endG   = (endColor >> 8) & 0xff;
				private int startB = startColor & 0xff;
				private int endB   = endColor & 0xff;
			});
		}

		AnimatorSet animations = new AnimatorSet();

		if (listener != null)
			animations.addListener(listener);

		if (endColor != startColor)
			animations.playTogether(colorAnimator, topAnimator, heightAnimator);
		else
			animations.playTogether(topAnimator, heightAnimator);

		animations.setInterpolator(CubicBezierTimeInterpolator.STANDARD);
		animations.setDuration(duration);
		animations.start();
	}

	/**
	 * Only scaleY and alpha move, both between the same two values, so 0 to 1 grows the view
	 * vertically while it fades in. The int arguments limit both values to whole numbers.
	 */
	public static void animateScaleAndAlpha(View view, int startVal, int endVal, int duration, Animator.AnimatorListener listener) {
		
		// Cancelling the tracked set stops an earlier call still running, so two calls never drive
		// the same properties at once.
		if (currentAnimator != null)
			currentAnimator.cancel();

		// The new set is stored before it starts, so a later call can cancel it even mid-run.
		AnimatorSet animator = currentAnimator = new AnimatorSet();
		animator.playTogether(ObjectAnimator.ofFloat(view, "scaleY", new float[] { startVal, endVal }), ObjectAnimator.ofFloat(view, "alpha", new float[] { startVal, endVal }));

		animator.setInterpolator(CubicBezierTimeInterpolator.DECELERATE);
		animator.setDuration(duration);

		if (listener != null)
			animator.addListener(listener);

		animator.start();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static final void animateStatusBarColor(Window w, int newColor, int duration) {

		// Below API 21 the method does nothing and the color changes neither instantly nor over
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
			// The animation starts from the window's current color and blends in ARGB space. The
			// property name resolves to getStatusBarColor and setStatusBarColor on Window.
			ObjectAnimator animator = ObjectAnimator.ofArgb(w, "StatusBarColor", new int[] { w.getStatusBarColor(), newColor });
			animator.setDuration(duration);
			animator.setInterpolator(CubicBezierInterpolator.STANDARD);
			animator.start();
		}
	}

	// Sums the time gaps between points; single-point strokes and zero gaps count as 50 ms.
	public static long calculateTotalDuration(Sketch sketch) {

		long totalDuration = 0;

		// Strokes before startMessageIndex are skipped, and the time between the end of one stroke
		// and the start of the next is never counted.
		for (int i = sketch.startMessageIndex; i < sketch.strokes.size(); ++i) {

			ArrayList<CPointF> points = sketch.strokes.get(i).points;

			// A stroke with no points adds nothing, because the inner loop's bound of -1 stops it
			// at once.
			if (points.size() == 1) {
				totalDuration += 50;
			}
			else {

				for (int k = 0; k < points.size()-1; ++k) {

					long dTime = points.get(k+1).time - points.get(k).time;

					// Example: point times 0, 0, 30 give 50 + 30 = 80.
					if (dTime == 0)
						dTime = 50;

					totalDuration += dTime;
				}
			}
		}

		return totalDuration;
	}
}
