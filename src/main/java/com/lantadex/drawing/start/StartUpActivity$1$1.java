package com.lantadex.drawing.start;

import android.content.DialogInterface;

import com.lantadex.drawing.utils.AppUtils;

/**
 * Dialog button handler: sends the user to the app's system settings, then closes this activity.
 */
class StartUpActivity$1$1 implements DialogInterface.OnClickListener {
    final StartUpActivity$1 this$1;

    StartUpActivity$1$1(StartUpActivity$1 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.openAppSettings(this.this$1.this$0);
        // Finishing right after opening settings means a permission granted there takes effect
        // only on the next launch.
        this.this$1.this$0.finish();
    }
}
