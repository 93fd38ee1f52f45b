/*
 * Builds a LayoutTransition for containers whose child views animate in and out, and lets callers
 * wait for one tagged view to finish appearing. The waiting state lives in static fields shared by
 * every transition this class creates: setAppearCallback stores a tag and callback, and the
 * listener installed by createLayoutTransition fires that callback once, when a view with the tag
 * ends its transition, then clears both. The disappear tag and callback work the same way but fire
 * at the start of a transition. animateViews schedules per-view visibility changes, which a
 * container using this transition turns into the animations.
 */
package com.lantadex.drawing.utils;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;

import java.util.ArrayList;

/**
 * a set of helper methods for animation handling
 * Animations make use of the LayoutTransition class
 */
public class TransitionHelper {

    /**
     * One-shot waiters: each callback is paired with the tag field below, and both are cleared
     * after firing, so each registration notifies at most once.
     */
    static Callback appearCallback = null;
    static Callback disappearCallback = null;

    static String appearTag = null;
    static String disappearTag = null;

    /**
     * create a layout transition with the appearing and disappearing animations;
     * the registered callbacks are notified when the view with the matching tag is animated
     */
    public static LayoutTransition createLayoutTransition() {

        // Each animation lasts 600 ms; appearing and disappearing start after half of that, 300
        // ms, while CHANGE_APPEARING starts at once.
        final int DURATION = 600;
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(DURATION);

        Context context = CiaoApplication.getAppContext();

        // Create Disappearing Animation
        Animator disappearingAnimator = AnimatorInflater.loadAnimator(context, R.animator.disappearing_animator);
        transition.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnimator);

        // Create Appearing Animator
        Animator appearingAnimator = AnimatorInflater.loadAnimator(context, R.animator.appearing_animator);
        transition.setAnimator(LayoutTransition.APPEARING, appearingAnimator);

        // set interpolators
        transition.setInterpolator(LayoutTransition.DISAPPEARING, CubicBezierTimeInterpolator.ACCELERATE);
        transition.setInterpolator(LayoutTransition.APPEARING, CubicBezierTimeInterpolator.DECELERATE);
        transition.setInterpolator(LayoutTransition.CHANGE_APPEARING, CubicBezierTimeInterpolator.STANDARD);
        transition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, CubicBezierTimeInterpolator.STANDARD);
        transition.setInterpolator(LayoutTransition.CHANGING, CubicBezierTimeInterpolator.STANDARD);

        // start delays of the animations
        transition.setStartDelay(LayoutTransition.APPEARING, DURATION/2);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, DURATION/2);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);

        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // Compares the view's tag by equals at the start of any transition type; a
                // matching view fires the callback and clears both fields.
                if (disappearTag != null && view.getTag().equals(disappearTag)) {
                    if (disappearCallback != null) {
                        disappearCallback.onComplete(true, null);
                    }
                    disappearCallback = null;
                    disappearTag = null;
                }
            }
            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // Checked at the end of each transition; views with a null tag are skipped, and
                // the first matching view fires the callback and clears the registration.
                if (appearTag != null && view.getTag() != null && view.getTag().equals(appearTag)) {
                    if (appearCallback != null) {
                        appearCallback.onComplete(true, null);
                    }
                    appearCallback = null;
                    appearTag = null;
                }
            }
        });

        return transition;
    }

    /**
     * set the method callback and the enabling item tag when target item is shown
     * @param tag tag of the view whose appearing ends the wait
     * @param appearCallback callback notified when the view has appeared
     */
    public static void setAppearCallback(String tag, Callback appearCallback) {
        // Overwrites any earlier registration, so only the latest tag and callback are awaited.
        TransitionHelper.appearCallback = appearCallback;
        TransitionHelper.appearTag = tag;
    }

    /**
     * set the visibility of each view after its own delay
     * @param views views to change
     * @param visibilities visibility to set on the view at the same index
     * @param delays delay in milliseconds for the view at the same index
     */
    public static void animateViews(final ArrayList<View> views, final ArrayList<Integer> visibilities,
                                    final ArrayList<Integer> delays) {

        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, normally the UI thread.
        Handler handler = new Handler();

        for (final View view : views) {

            // The index ties the view to its visibility and delay; indexOf uses equals, so a view
            // listed twice takes the values of its first position both times.
            final int index = views.indexOf(view);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: views [a, b], visibilities [VISIBLE, GONE] and delays [0, 300] show
                    // a at once and hide b after 300 ms; any value other than VISIBLE or INVISIBLE
                    // means GONE.
                    if (visibilities.get(index) == View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    } else if (visibilities.get(index) == View.INVISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }, delays.get(index));
        }
    }



}
