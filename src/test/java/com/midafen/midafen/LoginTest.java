/*
 * Runs phone login end to end against the test server. PhoneRegisterActivity sends the number
 * after a confirm dialog and starts VerificationCodeActivity. That screen rejects a wrongly typed
 * code, then accepts the code that arrives in an SMS broadcast. The test checks three things: only
 * the verification SMS is forwarded on the "SmsMessage.intent.MAIN" action, the stored auth data
 * belongs to the earlier user, and the profile screen loads the nickname set beforehand. Started
 * activities are built by hand from recorded intents.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.shotvibelib.NetworkStatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {
    @Test
    public void registrationByTheSmsCodeLogsInAndShowsTheProfile() throws Exception {
        // The number already belongs to a user with a nickname, set on another device
        AuthData earlier = TestSupport.register(sServer, "2025550142");
        // The nickname is set through a separate client holding the earlier auth data, so the
        // profile can only get it from the server.
        new MidaFenAPI(new AndroidHTTPLib(), new NetworkStatusManager(), earlier).setUserNickname(earlier.getUserId(), "Alice");

        MidaFenApplication app = (MidaFenApplication) RuntimeEnvironment.getApplication();
        Intent registerIntent = new Intent(app, PhoneRegisterActivity.class)
                .putExtra(PhoneRegisterActivity.DEFAULT_COUNTRY_CODE, "US");
        final PhoneRegisterActivity register = Robolectric.buildActivity(PhoneRegisterActivity.class, registerIntent).setup().get();
        ((EditText) register.findViewById(R.id.phoneNumber)).setText("2025550142");
        ((Button) register.findViewById(R.id.registerButton)).performClick();
        // The positive button confirms the number and sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final Intent[] verifyIntent = new Intent[1];
        // The verification screen starts only after the server replies, so its start is polled
        // for.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                verifyIntent[0] = shadowOf(register).getNextStartedActivity();
                return verifyIntent[0] != null;
            }
        });
        final VerificationCodeActivity verify = Robolectric.buildActivity(VerificationCodeActivity.class, verifyIntent[0]).setup().get();

        // A mistyped code leaves the screen open for another try
        EditText code = (EditText) verify.findViewById(R.id.verificationCode);
        code.setText("0");
        // The code is submitted through the keyboard's done action, not through a button.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Incorrect SMS Code".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(verify.isFinishing());

        // Another SMS comes first and is not forwarded
        app.sendBroadcast(smsReceived("Meet you at 10:30"));
        // An unrelated SMS arrives first. Only the second, which carries the server's own SMS
        // text, should complete verification and be forwarded.
        app.sendBroadcast(smsReceived(sServer.getLastSmsText()));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.isFinishing();
            }
        });
        // Counts every forwarded broadcast on that action. Exactly one, carrying the server's
        // text, shows the unrelated SMS was dropped.
        int forwarded = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("SmsMessage.intent.MAIN".equals(sent.getAction())) {
                assertEquals(sServer.getLastSmsText(), sent.getStringExtra("get_msg"));
                forwarded++;
            }
        }
        assertEquals(1, forwarded);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // Logging in with a number that already has an account keeps that account's user id.
        assertEquals(earlier.getUserId(), UserSettings.getAuthData(app).getUserId());

        // Feeding the verify result back should make the register screen start the profile and
        // finish.
        shadowOf(register).receiveResult(verifyIntent[0], Activity.RESULT_OK, null);
        Intent profileIntent = shadowOf(register).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        assertTrue(register.isFinishing());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        final EditText nickname = (EditText) profile.findViewById(R.id.userNicknameTextView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nickname.getText().toString().equals("Alice");
            }
        });
    }

    /**
     * The system's SMS_RECEIVED broadcast for a one-part SMS-DELIVER in UCS-2.
     */
    private static Intent smsReceived(String text) {
        // Writes the PDU byte by byte in the 3GPP SMS-DELIVER order: service centre part, first
        // octet, sender address, protocol id, coding scheme, seven fixed octets, user data length,
        // then user data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String sender = "4930123456";
        // The address length is the digit count, 10 here, not the number of bytes that follow.
        pdu.write(sender.length());
        pdu.write(0x91);
        // Packs the digits in pairs with the second digit in the high nibble, so "49" gives (9 <<
        // 4) | 4 = 0x94. The loop reads charAt(i + 1), so the sender must have an even number of
        // digits.
        for (int i = 0; i < sender.length(); i += 2) {
            pdu.write(((sender.charAt(i + 1) - '0') << 4) | (sender.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[] {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // In UCS-2 the length counts octets, two per character: a 13-character text gives 26. It
        // is written as a single byte, so text longer than 127 characters would not fit.
        byte[] userData = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(userData.length);
        pdu.write(userData, 0, userData.length);
        // The platform's SMS parsing reads the PDUs from "pdus" as an array of byte arrays, and
        // reads the encoding from "format".
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }
}
