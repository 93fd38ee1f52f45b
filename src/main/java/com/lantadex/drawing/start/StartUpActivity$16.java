package com.lantadex.drawing.start;

import com.lantadex.drawing.utils.Callback;

/**
 * Permission result handler: on success start-up continues, otherwise the activity closes.
 */
class StartUpActivity$16 implements Callback {
    final StartUpActivity this$0;

    StartUpActivity$16(StartUpActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onComplete(Boolean success, Object object) {
        if (success.booleanValue()) {
            this.this$0.initServices();
        } else {
            // No dialog is shown on refusal, so the activity simply finishes.
            this.this$0.finish();
        }
    }
}
