package com.lantadex.drawing.start;

import android.view.KeyEvent;
import android.view.View;

/**
 * Lets the Enter key on a text field act as a tap on the given view.
 */
class StartUpActivity$10$1 implements View.OnKeyListener {
    final StartUpActivity$10 this$1;
    final View val$view;

    StartUpActivity$10$1(StartUpActivity$10 outer, View view) {
        this.this$1 = outer;
        this.val$view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts only to key release (ACTION_UP, 1) of Enter (KEYCODE_ENTER, 66); other keys pass
        // through unhandled.
        if (event.getAction() != 1 || keyCode != 66) {
            return false;
        }
        this.val$view.performClick();
        return true;
    }
}
