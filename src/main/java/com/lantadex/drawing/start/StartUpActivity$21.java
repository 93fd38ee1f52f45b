package com.lantadex.drawing.start;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.lantadex.drawing.R;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.utils.Callback;

/**
 * Result of the recover-password request. Success shows a notice that fades away. Failure shows
 * the retry label and the error.
 */
class StartUpActivity$21 implements Callback {

    final StartUpActivity activity;
    final TextView retryLabel;
    final ProgressBar progressBar;

    StartUpActivity$21(StartUpActivity activity, ProgressBar progressBar, TextView retryLabel){
        this.activity = activity;
        this.progressBar = progressBar;
        this.retryLabel = retryLabel;
    }

    public void onComplete(Boolean success, Object result) {
        if (success == true) {
            AppboyParentActivity.logEvent(this.activity, "Recover_Password_Event");
            final TextView view = (TextView)this.activity.findViewById(R.id.access_first_notification_label);
            view.setText(R.string.access_recoverPasswordSuccess_msg);
            this.progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            // The fade lasts 4000 ms, and the notice is hidden only when the animation ends.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            fadeOut.setDuration(4000L);
            fadeOut.setAnimationListener(new AlphaAnimation.AnimationListener() {
                public void onAnimationStart(Animation anim) {}

                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                    // The retry label returns after the fade only while the screen is still in the
                    // login state.
                    if (activity.startState == StartState.StartStateLogin) {
                        retryLabel.setVisibility(View.VISIBLE);
                    }
                }

                public void onAnimationRepeat(Animation animation) {}
            });
            view.startAnimation(fadeOut);
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.retryLabel.setVisibility(View.VISIBLE);
            // A failed result must be an AppError or null; any other type makes this cast throw
            // ClassCastException.
            this.activity.showRecoverError((AppError) result);
        }
    }
}
