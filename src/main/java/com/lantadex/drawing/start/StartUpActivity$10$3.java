package com.lantadex.drawing.start;

/**
 * Deferred call to restoreSession once the access form is set up.
 */
class StartUpActivity$10$3 implements Runnable {
    final StartUpActivity$10 this$1;

    StartUpActivity$10$3(StartUpActivity$10 outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        this.this$1.this$0.restoreSession();
    }
}
