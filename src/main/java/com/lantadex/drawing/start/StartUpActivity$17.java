package com.lantadex.drawing.start;

import com.lantadex.drawing.utils.Callback;

/**
 * hasPendingRequest is updated before routeStartup is called.
 */
class StartUpActivity$17 implements Callback {
    final StartUpActivity this$0;

    StartUpActivity$17(StartUpActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onComplete(Boolean result, Object object) {
        this.this$0.hasPendingRequest = result.booleanValue();
        this.this$0.routeStartup();
    }
}
