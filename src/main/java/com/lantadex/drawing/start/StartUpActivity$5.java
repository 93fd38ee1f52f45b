package com.lantadex.drawing.start;

import com.lantadex.drawing.utils.Callback;

class StartUpActivity$5 implements Callback {

    final StartUpActivity activity;
    final Callback callback;

    StartUpActivity$5(StartUpActivity activity, Callback callback){
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        // The SMS wait starts only if a request is pending. The pin controller resets either way,
        // and then success is reported.
        if (this.activity.hasPendingRequest)
            this.activity.startSmsWait();
        this.activity.pinController.reset();
        if (this.callback != null)
            this.callback.onComplete(true, null);
    }
}
