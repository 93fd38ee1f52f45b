package com.lantadex.drawing.start;

import android.animation.Animator;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.CustomClippableView;
import com.lantadex.drawing.painter.PainterAnimations;
import com.lantadex.drawing.utils.Callback;

/**
 * Reveal or hide animation listener. Visibility is set when the animation starts, and the callback
 * fires 300 ms after it ends.
 */
class StartUpActivity$9 implements Animator.AnimatorListener {

    final StartUpActivity activity;
    final CustomClippableView view;
    final Boolean visible;
    final Callback callback;

    StartUpActivity$9(StartUpActivity activity, CustomClippableView view, Boolean visible, Callback callback){
        this.activity = activity;
        this.view = view;
        this.visible = visible;
        this.callback = callback;
    }


    /**
     * Nothing is needed on cancel, because Animator also calls onAnimationEnd after a cancel.
     */
    public void onAnimationCancel(Animator animator) {
    }

    public void onAnimationEnd(Animator animator) {
        // The Handler binds to the looper of the thread delivering this callback, so the callback
        // runs on that same thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (callback != null)
                    callback.onComplete(true, null);
            }
        }, 300L);
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationStart(Animator animator) {
        // The status-bar colour animation needs API 21; older devices skip it.
        if (Build.VERSION.SDK_INT >= 21)
            PainterAnimations.animateStatusBarColor(activity.getWindow(), activity.getResources().getColor(R.color.color_primary_dark), 600);
        view.setVisibility(this.visible?View.VISIBLE:View.INVISIBLE);
    }
}
