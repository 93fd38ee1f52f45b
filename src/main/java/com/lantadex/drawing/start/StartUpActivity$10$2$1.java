package com.lantadex.drawing.start;

/**
 * Scrolls the view so that the bottom edge of the edit text is visible.
 */
class StartUpActivity$10$2$1 implements Runnable {
    final StartUpActivity$10$2 this$2;

    StartUpActivity$10$2$1(StartUpActivity$10$2 outer) {
        this.this$2 = outer;
    }

    @Override
    public void run() {
        // getBottom is measured relative to the field's parent, not the scroll view's content.
        this.this$2.val$scrollView.smoothScrollTo(0, this.this$2.val$editText.getBottom());
    }
}
