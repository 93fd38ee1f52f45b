package com.lantadex.drawing.start;

import com.lantadex.drawing.error.AppError;

/**
 * Shows the same request error again after a delay.
 */
class StartUpActivity$18$1$1 implements Runnable {
    final StartUpActivity$18$1 this$2;
    final AppError val$result;

    StartUpActivity$18$1$1(StartUpActivity$18$1 outer, AppError appError) {
        this.this$2 = outer;
        this.val$result = appError;
    }

    @Override
    public void run() {
        StartUpActivity.access$3600(this.this$2.this$1.this$0, this.val$result);
    }
}
