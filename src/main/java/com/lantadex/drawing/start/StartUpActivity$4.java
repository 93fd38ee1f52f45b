package com.lantadex.drawing.start;

import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.Button;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.utils.Callback;

class StartUpActivity$4 implements Callback {

    final StartUpActivity activity;
    final Button button;
    final TextView label;

    StartUpActivity$4(StartUpActivity activity, Button button, TextView label){
        this.activity = activity;
        this.button = button;
        this.label = label;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        // Only on success does the button switch to the verify title and the notice about use of
        // the number appear. A failure leaves both unchanged.
        if (success == true) {
            this.button.setText(R.string.access_verifyButton_title);
            this.label.setText(R.string.access_useOfMsisdnInfo_text);
            this.label.setVisibility(View.VISIBLE);
        }
    }
}
