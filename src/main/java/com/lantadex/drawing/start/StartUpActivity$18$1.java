package com.lantadex.drawing.start;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;

/**
 * Handles the PIN request result for the phone number built from val$msisdn and val$prefix.
 */
class StartUpActivity$18$1 implements Callback {
    final StartUpActivity$18 this$1;
    final String val$phone;

    StartUpActivity$18$1(StartUpActivity$18 outer, String phone) {
        this.this$1 = outer;
        this.val$phone = phone;
    }

    @Override
    public void onComplete(Boolean success, Object object) {
        if (success.booleanValue()) {
            // String.replace removes every occurrence of val$msisdn, not only a leading one; when
            // the normalized phone lacks it, nothing is removed.
            String phoneNumber = this.val$phone.replace(this.this$1.val$msisdn, "");
            AppboyParentActivity.logEvent(this.this$1.this$0, "Verify_Number_Event");
            AppUtils.setStringPref("MSISDN_PREF_KEY", AppUtils.encryptAes(phoneNumber, "YOUR_16_CHAR_KEY"));
            AppUtils.setStringPref("PREFIX_PREF_KEY", AppUtils.encryptAes(this.this$1.val$msisdn, "YOUR_16_CHAR_KEY"));
            // On success the next step is registration, and ACCESS_STATE_PREF_KEY is set to false.
            this.this$1.this$0.startState = StartState.StartStateRegister;
            AppUtils.setBooleanPref("ACCESS_STATE_PREF_KEY", Boolean.valueOf(false));
            this.this$1.this$0.showRegisterForm(phoneNumber, this.this$1.val$msisdn, null);
            return;
        }
        // Precondition: on failure, object is an AppError.
        AppError err = (AppError) object;
        AppError requestError;
        String phoneNumber;
        // A number that is already registered is routed to the login form, and
        // ACCESS_STATE_PREF_KEY is set to true.
        if (err.origin == -3000 && err.errorCode == ErrorCode.RequestTokenErrorCodeUserAlreadyRegistered) {
            AppboyParentActivity.logEvent(this.this$1.this$0, "Verify_Number_Event");
            phoneNumber = this.val$phone.replace(this.this$1.val$msisdn, "");
            AppUtils.setStringPref("MSISDN_PREF_KEY", AppUtils.encryptAes(phoneNumber, "YOUR_16_CHAR_KEY"));
            AppUtils.setStringPref("PREFIX_PREF_KEY", AppUtils.encryptAes(this.this$1.val$msisdn, "YOUR_16_CHAR_KEY"));
            this.this$1.this$0.startState = StartState.StartStateLogin;
            AppUtils.setBooleanPref("ACCESS_STATE_PREF_KEY", Boolean.valueOf(true));
            this.this$1.this$0.showLoginForm(phoneNumber, this.this$1.val$msisdn, null);
        } else if (err.origin == -3000 && err.errorCode.getValue() == ErrorCode.RequestTokenErrorCodeTooManyAttemps.getValue()) {
            AppboyParentActivity.logEvent(this.this$1.this$0, "Verify_Number_Event");
            phoneNumber = this.val$phone.replace(this.this$1.val$msisdn, "");
            AppUtils.setStringPref("MSISDN_PREF_KEY", AppUtils.encryptAes(phoneNumber, "YOUR_16_CHAR_KEY"));
            AppUtils.setStringPref("PREFIX_PREF_KEY", AppUtils.encryptAes(this.this$1.val$msisdn, "YOUR_16_CHAR_KEY"));
            this.this$1.this$0.startState = StartState.StartStateRegister;
            AppUtils.setBooleanPref("ACCESS_STATE_PREF_KEY", Boolean.valueOf(false));
            this.this$1.this$0.showRegisterForm(phoneNumber, this.this$1.val$msisdn, null);
            requestError = err;
            StartUpActivity.access$3600(this.this$1.this$0, requestError);
            new Handler(Looper.getMainLooper()).postDelayed(new StartUpActivity$18$1$1(this, err), 1000);
        } else {
            requestError = err;
            this.this$1.val$progressBar.setVisibility(View.GONE);
            this.this$1.val$button.setVisibility(View.VISIBLE);
            StartUpActivity.access$3600(this.this$1.this$0, requestError);
        }
    }
}
