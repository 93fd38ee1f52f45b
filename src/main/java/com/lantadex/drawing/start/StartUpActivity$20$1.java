package com.lantadex.drawing.start;

import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;

/**
 * Handles the login result. Success clears the stored number, prefix and region, then reveals the
 * final layout. Failure reopens the form that matches the current start state.
 */
class StartUpActivity$20$1 implements Callback {

    final StartUpActivity$20 loginRequest;

    StartUpActivity$20$1(StartUpActivity$20 loginRequest){
        this.loginRequest = loginRequest;
    }

    public void onComplete(Boolean success, Object result) {
        if (success) {
            AppboyParentActivity.logEvent(this.loginRequest.activity, "Login_Event");
            AppUtils.setStringPref("MSISDN_PREF_KEY", null);
            AppUtils.setStringPref("PREFIX_PREF_KEY", null);
            AppUtils.setStringPref("REGION_PREF_KEY", null);
            this.loginRequest.activity.revealFinalLayout();
        } else {
            // In the access state, a failed login does nothing further here.
            switch (this.loginRequest.activity.startState){
                case StartStateAccess:
                    break;
                case StartStateRegister:
                    this.loginRequest.activity.showRegisterForm(this.loginRequest.number, this.loginRequest.prefix, new StartUpActivity$20$1$2(this, result));
                    break;
                case StartStateLogin:
                    this.loginRequest.activity.showLoginForm(this.loginRequest.number, this.loginRequest.prefix, new StartUpActivity$20$1$1(this, result));
                    break;
                default:
                    return;
            }
        }
    }
}
