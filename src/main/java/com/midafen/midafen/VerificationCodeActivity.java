/*
 * Screen where the user enters the SMS code that confirms a phone number, using a serialized
 * confirmation token and the phone number taken from the launching intent. A code arrives either
 * from the keyboard's Done action or from a broadcast carrying the SMS text, and the broadcast is
 * listened for only between onResume and onPause. Both paths call confirmSmsCode, which asks the
 * server on an AsyncTask. On success it stores the AuthData in the application and finishes with
 * RESULT_OK; the wrong-number button and network errors finish with RESULT_CANCELED.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.HTTPLib;
import com.midafen.shotvibelib.MidaFenAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerificationCodeActivity extends SherlockActivity {

	public static final String PHONE_NUMBER_EXTRA = "PHONE_NUMBER";

	/**
	 * Holds the token in string form; onCreate turns it back into an SMSConfirmationToken with
	 * Deserialize.
	 */
	public static final String EXTRA_SMS_CONFIRMATION_TOKEN = "com.midafen.midafen.VerificationCodeActivity.EXTRA_SMS_CONFIRMATION_TOKEN";

    private static final Logger LOG = LoggerFactory.getLogger(VerificationCodeActivity.class.getSimpleName());

	private final HTTPLib mHTTPLib = new AndroidHTTPLib();

	private MidaFenAPI.SMSConfirmationToken smsConfirmationToken;
	private String phoneNumber;
	private TextView codeSentMessage;
	private EditText verificationCode;
	private Button wrongNumberButton;

	private BroadcastReceiver mIntentReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_code);

		smsConfirmationToken = MidaFenAPI.SMSConfirmationToken.Deserialize(
				getIntent().getStringExtra(EXTRA_SMS_CONFIRMATION_TOKEN));
		phoneNumber = getIntent().getStringExtra(PHONE_NUMBER_EXTRA);

		codeSentMessage = (TextView) findViewById(R.id.codeSentMessage);
		// The phone number is formatted into the string resource and the result is parsed as HTML,
		// so the resource's markup is rendered.
		codeSentMessage.setText(Html.fromHtml(getString(R.string.activation_code_sent_message, phoneNumber)));

		verificationCode = (EditText) findViewById(R.id.verificationCode);
		verificationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action submits; returning false for other actions leaves them to
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					confirmSmsCode(v.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		wrongNumberButton = (Button) findViewById(R.id.wrongNumberButton);
		wrongNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends without a confirmed code, which the caller can tell apart from RESULT_OK.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // The SMS text is expected in the "get_msg" extra of broadcasts with this action.
	    IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");
	    mIntentReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
            	String msg;

            	msg = intent.getStringExtra("get_msg");
                if(msg != null) {
                	// The code is the text after the last ':' in the message
                    msg = msg.replace("\n", "");

                    // Example: "Your code: 1234" gives " 1234" after the last ':', trimmed to
                    // "1234"; with no ':' the index is -1 + 1 = 0 and the whole message is used.
                    String smsCode = msg.substring(msg.lastIndexOf(":") + 1, msg.length()).trim();
                    confirmSmsCode(smsCode);
                }
            }
        };
	    // A new receiver is registered on every resume and the same one is unregistered in
	    // onPause, so registrations stay paired.
	    registerReceiver(mIntentReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mIntentReceiver);
	}

	/**
	 * The server call runs in doInBackground off the main thread; onPostExecute runs on the UI
	 * thread, where the dialog and finish can be called.
	 */
	private void confirmSmsCode(final String smsCode) {
		UsageAnalytics.track("Activation Code Submitted");

		AsyncTask<Void, Boolean, Boolean> confirmSMSCodeTask = new AsyncTask<Void, Boolean, Boolean>() {

			private APIException mConfirmSMSCodeError;
			private AuthData mAuthData;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean isSMSCodeConfirmed = false;

				try {
					// A null result without an exception means the server rejected the code, which
					// onPostExecute shows as an incorrect code.
					mAuthData = MidaFenAPI.confirmSMSCode(mHTTPLib, smsConfirmationToken, smsCode);

					if (mAuthData != null) {
						isSMSCodeConfirmed = true;
					}
				} catch (APIException e) {
					// Kept so onPostExecute can tell a failed request from a wrong code.
					mConfirmSMSCodeError = e;
				}

				return isSMSCodeConfirmed;
			}

			@Override
			protected void onPostExecute(Boolean isSMSCodeConfirmed) {
				if (isSMSCodeConfirmed) {
					MidaFenApplication app = (MidaFenApplication) getApplication();
					// The auth data is handed to the application before finish, so it is in place
					// when the caller receives RESULT_OK.
					app.setAuthData(mAuthData);

					setResult(RESULT_OK);

					UsageAnalytics.track("User Registered");
					UsageAnalytics.track("User Registered (Manual)");

					finish();

				} else {
	            	AlertDialog.Builder builder = new AlertDialog.Builder(VerificationCodeActivity.this);
	            	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A wrong code leaves the screen open for another try
							if (mConfirmSMSCodeError != null) {
								setResult(RESULT_CANCELED);
								finish();
							}
						}
	            	});

					if (mConfirmSMSCodeError != null) {
						UsageAnalytics.track("Activation Code Submitted Error");

						builder.setTitle("Network Connection Error");
						builder.setMessage("Please check your internet connection.\n\nError message: " + mConfirmSMSCodeError.getMessage());
					} else {
						UsageAnalytics.track("Activation Code Submitted Incorrect");

						builder.setTitle("Incorrect SMS Code");
						builder.setMessage("The code that you must enter has been sent to you in an SMS message");
					}

					builder.show();
				}
			}
		};
		confirmSMSCodeTask.execute();
	}

}
