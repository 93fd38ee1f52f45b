package com.lantadex.drawing.start;

import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.EditText;
import com.lantadex.drawing.utils.Callback;

class StartUpActivity$6 implements Callback {

    final StartUpActivity activity;
    final EditText input;
    final Callback callback;

    StartUpActivity$6(StartUpActivity activity, EditText input, Callback callback){
        this.activity = activity;
        this.input = input;
        this.callback = callback;
    }


    @Override
    public void onComplete(Boolean success, Object result) {
        activity.findViewById(R.id.access_notification_label).setVisibility(View.INVISIBLE);
        activity.ignoreClick(this.input);
        if (this.callback != null)
            this.callback.onComplete(true, null);
    }

}
