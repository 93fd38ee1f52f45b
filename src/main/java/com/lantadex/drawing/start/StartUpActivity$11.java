package com.lantadex.drawing.start;

import android.view.View;

import com.lantadex.drawing.utils.Callback;

/**
 * Reports the view's current height to the listener as an Integer.
 */
class StartUpActivity$11 implements Runnable {
    final StartUpActivity this$0;
    final Callback val$listener;
    final View val$view;

    StartUpActivity$11(StartUpActivity activity, Callback callback, View view) {
        this.this$0 = activity;
        this.val$listener = callback;
        this.val$view = view;
    }

    @Override
    public void run() {
        // With a null listener nothing happens, and attemptCount keeps its old value.
        if (this.val$listener != null) {
            this.this$0.attemptCount = this.val$view.getHeight();
            this.val$listener.onComplete(Boolean.valueOf(true), Integer.valueOf(this.this$0.attemptCount));
        }
    }
}
