package com.lantadex.drawing.start;

import android.view.View;
import android.widget.ProgressBar;

import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.custom.Button;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;

/**
 * Starts the PIN request; the success flag it receives is ignored.
 */
class StartUpActivity$18 implements Callback {
    final StartUpActivity this$0;
    final ProgressBar val$progressBar;
    final String val$msisdn;
    final String val$prefix;
    final String val$regionCode;
    final Button val$button;

    StartUpActivity$18(StartUpActivity activity, ProgressBar progressBar, String msisdn, String prefix, String regionCode, Button button) {
        this.this$0 = activity;
        this.val$progressBar = progressBar;
        this.val$msisdn = msisdn;
        this.val$prefix = prefix;
        this.val$regionCode = regionCode;
        this.val$button = button;
    }

    @Override
    public void onComplete(Boolean success, Object object) {
        // The progress bar is shown before the request, and only the failure branch of the result
        // handler hides it.
        this.val$progressBar.setVisibility(View.VISIBLE);
        // The number is built as val$msisdn followed by val$prefix, then normalized for
        // val$regionCode.
        String phone = AppUtils.normalizePhoneNumber(this.val$msisdn + this.val$prefix, this.val$regionCode);
        UserManager.getInstance().requestPin(phone, new StartUpActivity$18$1(this, phone));
    }
}
