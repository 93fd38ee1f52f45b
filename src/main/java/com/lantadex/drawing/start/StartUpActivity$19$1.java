package com.lantadex.drawing.start;

import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;

/**
 * Handles the result of the register call.
 */
class StartUpActivity$19$1 implements Callback {
    final StartUpActivity$19 this$1;

    StartUpActivity$19$1(StartUpActivity$19 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onComplete(Boolean success, Object object) {
        if (success.booleanValue()) {
            AppboyParentActivity.logEvent(this.this$1.this$0, "Register_Event");
            // After registration succeeds, the stored number and prefix are cleared.
            AppUtils.setStringPref("MSISDN_PREF_KEY", (String) null);
            AppUtils.setStringPref("PREFIX_PREF_KEY", (String) null);
            this.this$1.this$0.revealFinalLayout();
            return;
        }
        // A failure is reported only in the Register state; in any other state it is ignored.
        switch (this.this$1.this$0.startState) {
            case StartStateRegister:
                // The form is rebuilt first, and its callback then shows the error.
                this.this$1.this$0.showRegisterForm(this.this$1.val$number, this.this$1.val$countryCode, new StartUpActivity$19$1$1(this, object));
                break;
            default:
                break;
        }
    }
}
