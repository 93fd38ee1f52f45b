package com.lantadex.drawing.start;

import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.utils.Callback;

/**
 * Starts login with the captured phone data only after the previous step reports success. A
 * failure is ignored here.
 */
class StartUpActivity$20 implements Callback {

    final StartUpActivity activity;
    final String number;
    final String prefix;
    final String code;
    final String region;

    StartUpActivity$20(StartUpActivity activity, String prefix, String number, String code, String region){
        this.activity = activity;
        this.prefix = prefix;
        this.number = number;
        this.code = code;
        this.region = region;
    }

    public void onComplete(Boolean success, Object result) {
        if (success) {
            // The login identifier is prefix and number joined with no separator, e.g. "39" +
            // "123" gives "39123".
            UserManager.getInstance().login(this.prefix + this.number, this.code, this.region, new StartUpActivity$20$1(this));
        }
    }
}
