package com.lantadex.drawing.start;

import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;

import com.lantadex.drawing.custom.EditText;
import com.lantadex.drawing.custom.KeyboardListener;

/**
 * Keyboard listener for the access form.
 */
class StartUpActivity$10$2 implements KeyboardListener {
    final StartUpActivity$10 this$1;
    final ScrollView val$scrollView;
    final EditText val$editText;

    StartUpActivity$10$2(StartUpActivity$10 outer, ScrollView scrollView, EditText editText) {
        this.this$1 = outer;
        this.val$scrollView = scrollView;
        this.val$editText = editText;
    }

    /**
     * Nothing happens when the keyboard settles.
     */
    @Override
    public void onSettled() {
    }

    /**
     * When the keyboard starts to appear, scrolling waits 500 ms so the layout can resize first.
     */
    @Override
    public void onStarted() {
        new Handler(Looper.getMainLooper()).postDelayed(new StartUpActivity$10$2$1(this), 500);
    }
}
