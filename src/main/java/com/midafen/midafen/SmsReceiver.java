/*
 * Listens for incoming SMS, joins the message parts into one body and tests it. Only a body that
 * names the app and ends in a colon followed by a number is passed on; other SMS are ignored.
 */
package com.midafen.midafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Forwards the app's verification SMS (e.g. "MidaFen code: 1234") to VerificationCodeActivity as
 * the "SmsMessage.intent.MAIN" broadcast. Other SMS are left alone.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String APP_MARKER = "midafen";
    /**
     * The whole body must end with a colon, optional spaces, digits and optional spaces; DOTALL
     * lets the leading part cross line breaks. For example, a body ending ": 55" matches, but one
     * ending "55." doesn't.
     */
    private static final Pattern CODE_AT_END = Pattern.compile(".*:\\s*\\d+\\s*", Pattern.DOTALL);

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // The standard extra of an incoming-SMS broadcast; each element is one part's raw PDU
        // bytes.
        Object[] pdus = (Object[]) extras.get("pdus");
        if (pdus == null) {
            return;
        }

        // A long SMS arrives as several parts
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
            // A part with no body is skipped rather than breaking the join.
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }

        String text = body.toString();
        if (isVerificationSms(text)) {
            context.sendBroadcast(new Intent("SmsMessage.intent.MAIN").putExtra("get_msg", text));
        }
    }

    private static boolean isVerificationSms(String text) {
        // The marker test lowercases the body, so any capitalisation of the app name counts.
        return text.toLowerCase(Locale.US).contains(APP_MARKER) && CODE_AT_END.matcher(text).matches();
    }
}
