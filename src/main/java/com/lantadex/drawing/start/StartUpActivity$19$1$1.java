package com.lantadex.drawing.start;

import android.os.Handler;
import android.os.Looper;

import com.lantadex.drawing.utils.Callback;

/**
 * Runs once the register form has been shown again.
 */
class StartUpActivity$19$1$1 implements Callback {
    final StartUpActivity$19$1 this$2;
    final Object val$result;

    StartUpActivity$19$1$1(StartUpActivity$19$1 outer, Object result) {
        this.this$2 = outer;
        this.val$result = result;
    }

    @Override
    public void onComplete(Boolean success, Object object) {
        // A zero delay defers the error until the current main-thread work has finished.
        new Handler(Looper.getMainLooper()).postDelayed(new StartUpActivity$19$1$1$1(this), 0);
    }
}
