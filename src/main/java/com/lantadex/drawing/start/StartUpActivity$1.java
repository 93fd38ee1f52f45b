package com.lantadex.drawing.start;

import com.lantadex.drawing.R;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;

/**
 * Permission result handler for start-up.
 */
class StartUpActivity$1 implements Callback {
    final StartUpActivity this$0;

    StartUpActivity$1(StartUpActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onComplete(Boolean success, Object object) {
        // When granted, start-up continues with initServices.
        if (success.booleanValue()) {
            this.this$0.initServices();
            return;
        }
        // When denied, an explanation dialog is shown and its button leads to app settings.
        AppUtils.showAlertDialog(this.this$0, R.string.permission_contact_title, R.string.permission_contact_explanation, R.string.generics_ok, -1, new StartUpActivity$1$1(this), null);
    }
}
