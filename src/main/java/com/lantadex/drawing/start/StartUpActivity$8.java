package com.lantadex.drawing.start;

import android.animation.ValueAnimator;

import com.lantadex.drawing.custom.CustomClippableView;

class StartUpActivity$8 implements ValueAnimator.AnimatorUpdateListener {

    final StartUpActivity activity;
    final CustomClippableView view;

    StartUpActivity$8(StartUpActivity activity, CustomClippableView view){
        this.activity = activity;
        this.view = view;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values; a float animator would make this cast throw
        // ClassCastException.
        int i = (Integer) animation.getAnimatedValue();
        this.view.setClipRay(i);
    }
}
