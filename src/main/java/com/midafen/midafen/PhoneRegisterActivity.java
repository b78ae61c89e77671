/*
 * Collects a phone number and country, asks the user to confirm it, then authorizes it with the
 * server on a background thread and passes the returned SMS confirmation token to the verification
 * screen. The country spinner drives the dial-code field: choosing a country looks up its dial
 * code in a parallel resource array. An invite overlay covers the form on every creation and is
 * hidden only when the invite dialog's entered code matches a fixed value. When the verification
 * screen returns RESULT_OK, this activity opens the profile screen and finishes.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.HTTPLib;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.shotvibelib.MidaFenAPI.SMSConfirmationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneRegisterActivity extends SherlockFragmentActivity {
	private static final Logger LOG = LoggerFactory.getLogger(PhoneRegisterActivity.class.getSimpleName());

	/**
	 * Intent extra read in the background task and passed unchanged as the custom payload of the
	 * authorization call; when absent the payload is null.
	 */
	public static final String EXTRA_CUSTOM_PAYLOAD = "com.midafen.midafen.PhoneRegisterActivity.EXTRA_CUSTOM_PAYLOAD";

	/**
	 * Intent extra holding a two-letter country code that onCreate uses to preselect the spinner.
	 */
	public static final String DEFAULT_COUNTRY_CODE = "com.midafen.midafen.DEFAULT_COUNTRY_CODE";

	/**
	 * HTTP client handed to every authorization call made from this screen.
	 */
	private final HTTPLib mHTTPLib = new AndroidHTTPLib();
	/**
	 * Read together to build the full number; the spinner listener fills this field with a dial
	 * code, while phoneNumber may be prefilled from the device.
	 */
	private EditText countryCode;
	private EditText phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_register);

		getSupportActionBar().setDisplayShowTitleEnabled(true);

		Spinner countriesSpinner = (Spinner) findViewById(R.id.countriesSpinner);

		countryCode = (EditText) findViewById(R.id.countryCode);
		phoneNumber = (EditText) findViewById(R.id.phoneNumber);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.countries, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		countriesSpinner.setAdapter(adapter);


		countriesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Each country_codes entry must begin with the dial code followed by a comma, and
            	// the first entry containing the two-letter code anywhere is used; for an entry
            	// "44,GB" and selection "GB", the field becomes "44".
            	String country = getSelectedCountryCode();
            	String[] countryCodes = getResources().getStringArray(R.array.country_codes);

            	for (int i = 0; i < countryCodes.length; i++) {
            		if (countryCodes[i].indexOf(country) != -1) {
            			PhoneRegisterActivity.this.countryCode.setText(countryCodes[i].substring(0, countryCodes[i].indexOf(',')));
    					break;
    				}
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) {
            	LOG.debug("Nothing selected");
            }
        });

		Button registerButton = (Button) findViewById(R.id.registerButton);

		// Confirmation dialog showing the formatted full number; only OK starts register(), while
		// Edit just closes it so the user can correct the fields.
		registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PhoneRegisterActivity.this);

				alertDialogBuilder.setTitle(getString(R.string.confirmation));
				alertDialogBuilder.setMessage(Html.fromHtml(getString(R.string.phone_number_confirmation, getFullPhoneNumber())));
				alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								register();
							}
						}
				);
				alertDialogBuilder.setNegativeButton(getString(R.string.edit), null);

				alertDialogBuilder.show();
			}
		});

		// Set after the listener is attached, so the listener fills the dial code for the
		// preselected country; with no matching item the spinner keeps its default.
		String countryCode = getIntent().getStringExtra(DEFAULT_COUNTRY_CODE);
		if (countryCode != null) {
			setSelectedCountryCode(countryCode);
		}

		TelephonyManager tMgr = (TelephonyManager) PhoneRegisterActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
		// The device may not know its own number; only a non-null result is prefilled.
		String phoneNumberString = tMgr.getLine1Number();
		if (phoneNumberString != null) {
			phoneNumber.setText(phoneNumberString);
		}

		// Runs on every creation, so the overlay appears again after recreation until the invite
		// code is entered.
		showInviteOverlay();
	}

	private void showInviteOverlay() {
		// Make sure the action bar isn't visible
		getSupportActionBar().hide();

		// Make e-mail addresses in the overlay text clickable links
		Linkify.addLinks(((TextView) findViewById(R.id.inviteOverlayText)), Linkify.EMAIL_ADDRESSES);

		// Make sure the on screen keyboard doesn't appear
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Reached only from the invite dialog after a matching code.
	 */
	private void hideInviteOverlay() {
		View overlay = findViewById(R.id.inviteOverlay);
		overlay.setVisibility(View.GONE);

		// Re-show the action bar
		getSupportActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSherlock().getMenuInflater().inflate(R.menu.phone_register, menu);
		return true;
	}

	/**
	 * The request code is not checked; only RESULT_OK moves on, with the STARTUP flag set, and any
	 * other result leaves the user here to try again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//If the validation was successful send us to the profile screen.
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent(PhoneRegisterActivity.this, ProfileActivity.class);
            intent.putExtra("STARTUP", true);
			startActivity(intent);
			finish();
		}
	}

	private String getSelectedCountryCode() {
		Spinner countriesSpinner = (Spinner) findViewById(R.id.countriesSpinner);
		// Assumes every spinner label starts with a two-letter country code, which is compared
		// against the country_codes entries and sent to the server.
		return countriesSpinner.getSelectedItem().toString().substring(0, 2);
	}

	private void setSelectedCountryCode(String countryCode) {
		Spinner countriesSpinner = (Spinner) findViewById(R.id.countriesSpinner);
		// Linear scan; the first label whose two-letter prefix equals the code is selected.
		for (int i = 0; i < countriesSpinner.getCount(); i++) {
			String itemCountry = countriesSpinner.getItemAtPosition(i).toString().substring(0, 2);
			if (itemCountry.equals(countryCode)) {
				countriesSpinner.setSelection(i);
				break;
			}
		}
	}

	private String getPhoneNumber() {
		return phoneNumber.getText().toString();
	}

	private String getFullPhoneNumber() {
		// Joins "+", the dial code and the local number with no separators before formatting; dial
		// code "1" and "5551234567" give "+15551234567" to formatNumber.
		return PhoneNumberUtils.formatNumber("+" + countryCode.getText().toString() + getPhoneNumber());
	}

	private void register() {
		UsageAnalytics.track("Phone Number Submitted");

		// onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread,
		// so the dialog and error field are shared across them in that order.
		AsyncTask<Void, Boolean, SMSConfirmationToken> task = new AsyncTask<Void, Boolean, SMSConfirmationToken>() {
			private ProgressDialog mProgressDialog;
			// Set only by doInBackground's catch; lets onPostExecute tell a failed request from a
			// request that returned no token.
			private APIException mAuthorizeError = null;

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(PhoneRegisterActivity.this);
				mProgressDialog.setMessage("Authorizing phone number");
				// Not cancelable, so the user cannot submit again while the request is in flight.
				mProgressDialog.setCancelable(false);

				mProgressDialog.show();
			}

			@Override
			protected SMSConfirmationToken doInBackground(Void... params) {
				String customPayload = getIntent().getStringExtra(EXTRA_CUSTOM_PAYLOAD);

				SMSConfirmationToken smsConfirmationToken = null;

				try {
					// Sends the local number and the two-letter country code separately, not the
					// formatted full number shown to the user.
					smsConfirmationToken = MidaFenAPI.authorizePhoneNumber(mHTTPLib, getPhoneNumber(), getSelectedCountryCode(), MidaFenApplication.getDeviceName(), customPayload);
				} catch (APIException e) {
					mAuthorizeError = e;
				}

				return smsConfirmationToken;
			}

			@Override
			protected void onPostExecute(SMSConfirmationToken smsConfirmationToken) {
				mProgressDialog.dismiss();

				// A token opens verification; no token with an error means the request failed, and
				// no token without an error is treated as an invalid number.
				if (smsConfirmationToken != null) {
					Intent intent = new Intent(PhoneRegisterActivity.this, VerificationCodeActivity.class);
					intent.putExtra("com.midafen.midafen.VerificationCodeActivity.EXTRA_SMS_CONFIRMATION_TOKEN", smsConfirmationToken.serialize());
					intent.putExtra("PHONE_NUMBER", getFullPhoneNumber());

					// Request code 0; the outcome comes back through onActivityResult.
					startActivityForResult(intent, 0);

                    UsageAnalytics.track("Activation Screen Viewed");
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PhoneRegisterActivity.this);

					alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

					if (mAuthorizeError != null) {
						UsageAnalytics.track("Phone Number Submitted Error");

						alertDialogBuilder.setTitle("Network Connection Error");
						alertDialogBuilder.setMessage("Please check your internet connection." + "\n\nError message: " + mAuthorizeError.getMessage());
					} else {
						UsageAnalytics.track("Phone Number Submitted Invalid");

						alertDialogBuilder.setTitle("Invalid Phone Number");
						alertDialogBuilder.setMessage("Please enter your correct number");
					}

					alertDialogBuilder.show();
				}
			}
		};

		task.execute();
	}

    public void onHaveInviteClicked(View view) {
        DialogFragment newFragment = new HaveInviteDialogFragment();
        newFragment.show(getSupportFragmentManager(), null);
    }

    public static class HaveInviteDialogFragment extends DialogFragment {

        /**
         * Static, so it is generated once when the class loads and every dialog instance gives its
         * input the same id.
         */
        private static int inputId = ViewIdGenerator.generateViewId();

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Enter Invite Code");

            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setId(inputId);
            builder.setView(input);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cast assumes the dialog is shown from PhoneRegisterActivity, as
                    // onHaveInviteClicked does.
                    PhoneRegisterActivity phoneRegisterActivity = (PhoneRegisterActivity) getActivity();

                    String SECRET_CODE = "1337";

                    // Trimmed before an exact, case-sensitive comparison, so surrounding spaces
                    // are ignored; on a mismatch a toast appears and the dialog still closes.
                    String enteredCode = input.getText().toString().trim();
                    if (enteredCode.equals(SECRET_CODE)) {
                        phoneRegisterActivity.hideInviteOverlay();
                    } else {
                        Toast.makeText(getActivity(), "Invalid Code", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Cancel only closes the dialog and leaves the overlay in place.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog dialog = builder.create();

            // Shows the keyboard right away, overriding the hidden-keyboard mode the activity set
            // for its own window.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return dialog;

        }
    }
}
