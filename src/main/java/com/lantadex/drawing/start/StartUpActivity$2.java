package com.lantadex.drawing.start;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.Toast;

import com.lantadex.drawing.R;
import com.lantadex.drawing.utils.AppUtils;

/**
 * Dialog button handler: opens an email to support about the PIN, built from the phone number and
 * the user's message.
 */
class StartUpActivity$2 implements DialogInterface.OnClickListener {
    final StartUpActivity activity;
    final String phone;
    final EditText messageText;

    StartUpActivity$2(StartUpActivity startUpActivity, String phone, EditText editText) {
        this.activity = startUpActivity;
        this.phone = phone;
        this.messageText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent sendIntent = new Intent("android.intent.action.SEND");
        // Recipient, subject and body template all come from string resources.
        String[] recipients = new String[]{this.activity.getString(R.string.mail_app)};
        sendIntent.putExtra("android.intent.extra.EMAIL", recipients);
        sendIntent.putExtra("android.intent.extra.SUBJECT", this.activity.getResources().getString(R.string.access_supportForPinMail_subject));
        // The body holds the formatted template with the phone number, the user's message, then
        // device name, OS release and app version.
        sendIntent.putExtra("android.intent.extra.TEXT", String.format(this.activity.getResources().getString(R.string.access_supportForPinMail_body), new Object[]{this.phone}) + "\n\n" + this.messageText.getText() + "\n\nDati:\n" + String.format("Info device: %s (%s)\nApp version: %s\n\n", new Object[]{AppUtils.getDeviceName(), Build.VERSION.RELEASE, AppUtils.getAppVersion()}));
        // The type "message/rfc822" limits the chooser to apps that handle email.
        sendIntent.setType("message/rfc822");
        Intent chooser = Intent.createChooser(sendIntent, null);
        try {
            this.activity.startActivity(Intent.createChooser(chooser, null));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, String.format(this.activity.getResources().getString(R.string.access_supportForPinCantSendMailError_msg), new Object[]{this.activity.getResources().getString(R.string.mail_app)}), 0).show();
        }
    }
}
