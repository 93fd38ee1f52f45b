package com.lantadex.drawing.start;

import com.lantadex.drawing.utils.Callback;

class StartUpActivity$7 implements Callback {

    final StartUpActivity activity;

    StartUpActivity$7(StartUpActivity activity){
        this.activity = activity;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        // Shows the support view whatever outcome is reported.
        this.activity.setSupportVisible(true);
    }
}
