package com.lantadex.drawing.start;

import android.os.Handler;
import android.os.Looper;

import com.lantadex.drawing.utils.Callback;

class StartUpActivity$20$1$2 implements Callback {

    final StartUpActivity$20$1 loginCallback;
    final Object result;

    StartUpActivity$20$1$2(StartUpActivity$20$1 loginCallback, Object result){
        this.loginCallback = loginCallback;
        this.result = result;
    }

    public void onComplete(Boolean success, Object data) {
        // Zero delay still queues the runnable on the main looper, so it runs on the UI thread
        // after the current message.
        new Handler(Looper.getMainLooper()).postDelayed(new StartUpActivity$20$1$2$1(this), 0L);
    }

}
