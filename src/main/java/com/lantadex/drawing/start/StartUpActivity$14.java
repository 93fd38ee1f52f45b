package com.lantadex.drawing.start;

import android.os.CountDownTimer;

/**
 * SMS wait countdown that shows the remaining whole seconds.
 */
class StartUpActivity$14 extends CountDownTimer {
    final StartUpActivity this$0;

    StartUpActivity$14(StartUpActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.this$0 = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, e.g. 4999 ms left shows "4s".
        this.this$0.smsCountdownText.setText(String.format("%ds", new Object[]{Long.valueOf(millisUntilFinished / 1000)}));
    }

    @Override
    public void onFinish() {
        // The field is cleared before stopSmsWait runs, so that call finds no timer pending.
        this.this$0.smsCountdownTimer = null;
        this.this$0.stopSmsWait();
        StartUpActivity.access$4300(this.this$0, true);
    }
}
