package com.lantadex.drawing.start;

import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.utils.Callback;

/**
 * Registers the user when the prior step reports success.
 */
class StartUpActivity$19 implements Callback {
    final StartUpActivity this$0;
    final String val$countryCode;
    final String val$number;
    final String val$pin;
    final String val$password;

    StartUpActivity$19(StartUpActivity activity, String countryCode, String number, String pin, String password) {
        this.this$0 = activity;
        this.val$countryCode = countryCode;
        this.val$number = number;
        this.val$pin = pin;
        this.val$password = password;
    }

    @Override
    public void onComplete(Boolean result, Object object) {
        // If the result is false, nothing happens and no error is shown.
        if (result.booleanValue()) {
            // The account number is countryCode followed directly by number, with no separator.
            UserManager.getInstance().register(this.val$countryCode + this.val$number, this.val$pin, this.val$password, new StartUpActivity$19$1(this));
        }
    }
}
