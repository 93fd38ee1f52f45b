/*
 * Reads each SMS part in an incoming broadcast and, when it comes from the sender address set in
 * resources, cuts a PIN out of its body. The PIN is posted through NotificationCenter as
 * NotificationPINReceived, under NotificationCenter.infoKey.
 */
package com.lantadex.drawing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.drawing.utils.NotificationName;

import java.util.HashMap;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();

        if (bundle != null) {

            // The "pdus" extra holds one raw byte array per message part. Each part is parsed and
            // checked on its own below.
            final Object[] pdusObj = (Object[]) bundle.get("pdus");

            if (pdusObj != null) {

                for (int i = 0; i < pdusObj.length; i++) {

                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                    if (currentMessage != null) {

                        if (currentMessage.getMessageBody() != null) {

                            String message = currentMessage.getMessageBody();

                            // Both indexes are first occurrences, and each is -1 when its marker
                            // is absent, which the check below rejects.
                            int pinStart = message.indexOf(": ");
                            int pinEnd = message.indexOf(". ");
                            // The sender must equal the app_sms_address string resource exactly.
                            if (currentMessage.getOriginatingAddress().equals(CiaoApplication.getAppContext().getResources().getString(R.string.app_sms_address))
                                    && pinStart >= 0 && pinEnd > pinStart) {
                                // The PIN is the text between the first ": " and the first ". ".
                                // For example, "Code: 4821. Thanks" yields "4821". A body (or a
                                // part of one) without both markers in that order is passed over.
                                message = message.substring(pinStart + 2, pinEnd);
                                // One notification is posted for each matching part, carrying only
                                // the extracted PIN.
                                HashMap<String, Object> info = new HashMap<>();
                                info.put(NotificationCenter.infoKey, message);
                                NotificationCenter.getInstance().postNotification(NotificationName.NotificationPINReceived, info);
                            }

                        }

                    }
                }
            }
        }
    }
}
