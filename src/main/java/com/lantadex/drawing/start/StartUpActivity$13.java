package com.lantadex.drawing.start;

import android.view.View;
import android.view.animation.Animation;

/**
 * The error label stays visible only while its animation runs.
 */
class StartUpActivity$13 implements Animation.AnimationListener {
    final StartUpActivity this$0;

    StartUpActivity$13(StartUpActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        this.this$0.errorLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // When the animation ends, the label is emptied and hidden.
        this.this$0.errorLabel.clearAnimation();
        this.this$0.errorLabel.setText("");
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift.
        this.this$0.errorLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
