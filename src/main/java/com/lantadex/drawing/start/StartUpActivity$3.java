package com.lantadex.drawing.start;

import android.view.View;

import com.lantadex.drawing.utils.Callback;

class StartUpActivity$3 implements Callback {

    final StartUpActivity activity;
    final View view;

    StartUpActivity$3(StartUpActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    public void onComplete(Boolean success, Object result) {
        // The outcome is ignored; the view goes to ignoreClick in every case.
        this.activity.ignoreClick(this.view);
    }
}
