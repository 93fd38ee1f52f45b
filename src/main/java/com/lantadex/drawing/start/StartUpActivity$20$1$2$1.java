package com.lantadex.drawing.start;

import com.lantadex.drawing.error.AppError;

/**
 * Shows the error stored in the enclosing callback.
 */
class StartUpActivity$20$1$2$1 implements Runnable {
    final StartUpActivity$20$1$2 this$3;

    StartUpActivity$20$1$2$1(StartUpActivity$20$1$2 outer) {
        this.this$3 = outer;
    }

    @Override
    public void run() {
        StartUpActivity.access$4100(this.this$3.this$2.this$1.this$0, (AppError) this.this$3.val$result);
    }
}
