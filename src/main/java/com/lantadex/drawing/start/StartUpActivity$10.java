package com.lantadex.drawing.start;

import android.animation.LayoutTransition;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.EditText;
import com.lantadex.drawing.custom.KeyboardFocusHelper;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.TransitionHelper;

/**
 * Builds the access form once the root height has been measured.
 */
class StartUpActivity$10 implements Callback {
    final StartUpActivity this$0;

    StartUpActivity$10(StartUpActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onComplete(Boolean success, Object object) {
        // Precondition: object is an Integer height; any other type throws ClassCastException.
        int height = ((Integer) object).intValue();
        LayoutTransition layoutTransition = TransitionHelper.createLayoutTransition();
        RelativeLayout relativeLayout = (RelativeLayout) this.this$0.findViewById(R.id.access_root);
        // The measured height is fixed on the root before the layout transition is attached.
        relativeLayout.getLayoutParams().height = height;
        relativeLayout.invalidate();
        relativeLayout.setLayoutTransition(layoutTransition);
        View view = this.this$0.findViewById(R.id.access_button);
        // One key listener is shared, so Enter in either the PIN or the msisdn field taps
        // access_button.
        View.OnKeyListener keyListener = new StartUpActivity$10$1(this, view);
        EditText msisdnEdit = (EditText) this.this$0.findViewById(R.id.access_msisdn_edit_text);
        ((EditText) this.this$0.findViewById(R.id.access_pin_edit_text)).setOnKeyListener(keyListener);
        msisdnEdit.setOnKeyListener(keyListener);
        ScrollView scroll = (ScrollView) this.this$0.findViewById(R.id.access_scroll);
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        InputMethodManager manager = (InputMethodManager) this.this$0.getSystemService("input_method");
        // pinController and errorLabel are assigned here; code that runs before this callback
        // finds them unset.
        this.this$0.pinController = new KeyboardFocusHelper(scroll, manager);
        this.this$0.pinController.setKeyboardListener(new StartUpActivity$10$2(this, scroll, msisdnEdit));
        this.this$0.errorLabel = (TextView) this.this$0.findViewById(R.id.access_notification_label);
        ((TextView) this.this$0.findViewById(R.id.access_privacy)).setMovementMethod(LinkMovementMethod.getInstance());
        // restoreSession runs 1000 ms later, after the form and its listeners are in place.
        relativeLayout.postDelayed(new StartUpActivity$10$3(this), 1000);
    }
}
