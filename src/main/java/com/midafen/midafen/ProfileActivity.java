/*
 * Shows and edits the signed-in user's profile: a nickname field, plus an avatar that opens an
 * avatar screen. onCreate fills the nickname from the local database, then getUserProfile fetches
 * the profile on a background thread behind a modal progress dialog and posts the nickname and
 * avatar back to the UI thread. toggleNicknameEditing enables the field and opens the keyboard. A
 * second call can upload the nickname on another thread, and the field is disabled again only when
 * the upload succeeds. API failures in the fetch or the upload show a dialog with cancel and
 * retry, and a successful return from the avatar screen fetches the profile again.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumUser;
import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileActivity extends SherlockActivity {
	private static final Logger LOG = LoggerFactory.getLogger(ProfileActivity.class.getSimpleName());
	
	/**
	 * Boolean intent extra; when true, the action bar button reads next instead of done.
	 */
	public static final String STARTUP_EXTRA = "STARTUP";

	/**
	 * Request code that onActivityResult matches to refetch the profile.
	 */
	private static final int ACTIVITY_RESULT_PROFILE_AVATAR = 0;

	private EditText userNicknameTextView;
	private ImageView avatarImageView;
	private ImageButton toggleButton;
	private ProgressBar progressBar;

	/**
	 * Null when no one is signed in; then nothing is read from the database, the fetch makes no
	 * network call and no upload is sent.
	 */
	private AuthData authData;
	/**
	 * Written by the fetch thread and stays null until a fetch succeeds.
	 */
	private AlbumUser user;
	private long userId;

	private AlbumManager mAlbumManager;

	/**
	 * Nickname as the server returned it, compared with the field when an edit ends.
	 */
	private String initialNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);

		MidaFenApplication app = (MidaFenApplication)getApplication();
		mAlbumManager = app.getAlbumManager();

		avatarImageView = (ImageView) findViewById(R.id.avatar);
		avatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a fetch succeeds there is no avatar URL, so a message is shown instead of
				// opening the avatar screen.
				if (user != null) {
					//close the keyboard if open (click done)
					if(userNicknameTextView.isEnabled()) {
						// Ending an open edit first can start a nickname upload before the avatar
						// screen opens.
						toggleNicknameEditing(toggleButton);
					}

					// Open the avatar screen
					Intent intent = new Intent(ProfileActivity.this, ProfileAvatarActivity.class);
					intent.putExtra("avatarUrl", user.getMemberAvatarUrl());
					startActivityForResult(intent, ACTIVITY_RESULT_PROFILE_AVATAR);
				} else {
					Toast.makeText(ProfileActivity.this, getString(R.string.no_user_message), Toast.LENGTH_SHORT).show();
				}
			}
		});
		toggleButton = (ImageButton) findViewById(R.id.toggleButton);
		userNicknameTextView = (EditText) findViewById(R.id.userNicknameTextView);
		userNicknameTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// Check the IME action
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	//close the keyboard
					if (userNicknameTextView.isEnabled()) {
						toggleNicknameEditing(toggleButton);
					}
		        }

		        // The action is not consumed, so the field's default handling still runs after the
		        // toggle.
		        return false;
		    }
		});

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		authData = UserSettings.getAuthData(this);

		if (authData != null) {
			userId = authData.getUserId();

			// Get user current nickname from DB
			String nickname;
			try {
				nickname = mAlbumManager.getMidaFenDB().getUserNickname(userId);
			} catch (SQLException e) {
				// A database failure is rethrown unchecked and ends onCreate.
				throw new RuntimeException(e);
			}
			if (nickname != null) {
				userNicknameTextView.setText(nickname);
			}
		}

		// Runs even without auth data; the dialog is then shown and dismissed without a request.
		getUserProfile();
	}

	private void getUserProfile() {
		// The dialog can't be cancelled, so the screen stays blocked until the thread dismisses it
		// after a success, a failure, or missing auth data.
		final ProgressDialog progressDialog = new ProgressDialog(ProfileActivity.this);
		progressDialog.setMessage(getString(R.string.refreshing_profile));
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (authData != null) {
					long userId = authData.getUserId();
					try {
						// The network call runs on the worker thread and must stay off the UI
						// thread.
						user = mAlbumManager.getMidaFenAPI().getUserProfile(userId);
						initialNickname = user.getMemberNickname();

						if (user != null) {
							// Views may only be touched on the UI thread, so the results are
							// posted through the field.
							userNicknameTextView.post(new Runnable() {
								@Override
								public void run() {
									userNicknameTextView.setText(user.getMemberNickname());
									ImageLoader.getInstance().displayImage(user.getMemberAvatarUrl(), avatarImageView,
											new ImageLoadingListener() {
												@Override
												public void onLoadingStarted(String imageUri, View view) {
													progressBar.setVisibility(View.VISIBLE);
												}

												@Override
												public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

												}

												@Override
												public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
													progressBar.setVisibility(View.GONE);
													updateAvatarViews(bitmap);
													// If the field is disabled, this call enables it and
													// opens the keyboard; if it is already enabled, the
													// call ends the edit instead.
													toggleNicknameEditing(toggleButton);
												}

												@Override
												public void onLoadingCancelled(String imageUri, View view) {

												}
											});
								}
							});
						}
					} catch (APIException e) {
						e.printStackTrace();
						// The builder is set up on the worker thread, but the dialog is created
						// and shown on the UI thread.
						final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
						builder.setMessage(e.getLocalizedMessage());
						builder.setCancelable(false);
						builder.setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Cancelling after a failed fetch closes the whole screen.
								finish();
							}
						});
						builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Retry starts a fresh fetch with its own progress dialog.
										getUserProfile();
										dialog.dismiss();
									}
								});
							}
						});
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});
					}
				}
				// Reached after success, after an API failure and when auth data is missing.
				progressDialog.dismiss();
			}
		}).start();
	}

	private void updateAvatarViews(Bitmap avatarBitmap) {
		// The bitmap is not used; a finished load only sets and shows the action bar title.
		getSupportActionBar().setTitle(getString(R.string.title_activity_profile));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.profile, menu);

		final MenuItem item = menu.findItem(R.id.action_done);
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(item);
			}
		});

		TextView doneButtonTitle = (TextView)item.getActionView().findViewById(R.id.doneButtonTitle);
		doneButtonTitle.setText(getIntent().getBooleanExtra(STARTUP_EXTRA, false) ? R.string.next : R.string.done);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up and done behave the same: hide the keyboard if the field is editable, then close
			// the screen without calling the upload.
			case android.R.id.home:
			case R.id.action_done: {
				if (userNicknameTextView.isEnabled()) {
					//close the keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(userNicknameTextView.getWindowToken(), 0);
				}

				finish();

				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Switches the nickname between viewing and editing; view is the toggle button, whose icon
	 * shows the mode.
	 */
	public void toggleNicknameEditing(final View view) {
		// Ending an edit here only hides the keyboard; the field is disabled and the icon reset
		// only by a successful upload.
		if (userNicknameTextView.isEnabled()) {
			//Finish editing, dismiss the keyboard and send the nickname off to the server
			if (!userNicknameTextView.getText().equals(initialNickname)) {
				if (authData != null) uploadUserNickName(view);
			}

			//close the keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userNicknameTextView.getWindowToken(), 0);

		} else {
			userNicknameTextView.setEnabled(true);
			userNicknameTextView.requestFocus();


			((ImageButton) view).setImageResource(R.drawable.ic_profile_edit_done);
			// The keyboard is forced open 200 ms after the next pass of the message queue, once
			// the field has requested focus.
			view.post(new Runnable() {
				@Override
				public void run() {
					toggleButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							//open keyboard
							InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
							imm.toggleSoftInputFromWindow(userNicknameTextView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						}
					}, 200);
				}
			});
		}
	}

	/**
	 * Sends the edited nickname to the server and ends editing on success.
	 */
	private void uploadUserNickName(final View view) {
		// Shows the screen title as its message and blocks input until the thread posts its
		// dismissal.
		final ProgressDialog progressDialog = new ProgressDialog(ProfileActivity.this);
		progressDialog.setMessage(getString(R.string.title_activity_profile));
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sends the whole field text, read on the worker thread.
					mAlbumManager.getMidaFenAPI().setUserNickname(authData.getUserId(), userNicknameTextView.getText().toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Success ends edit mode: the field is disabled and the button gets
							// its edit icon back.
							userNicknameTextView.setEnabled(false);
							((ImageButton) view).setImageResource(R.drawable.ic_profile_edit);
						}
					});
				} catch (APIException e) {
					e.printStackTrace();
					final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
					builder.setMessage(e.getLocalizedMessage());
					builder.setCancelable(false);
					builder.setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry runs the whole upload again with a new progress dialog; cancel
							// only closes the alert and leaves the field editable.
							uploadUserNickName(view);
							dialog.dismiss();
						}
					});
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
				// Dismissed after both success and failure, and posted so that it runs on the UI
				// thread.
				userNicknameTextView.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_RESULT_PROFILE_AVATAR:
				// Only a successful result from the avatar screen triggers a refetch, which
				// reloads the nickname and avatar.
				if (resultCode == RESULT_OK) {
					getUserProfile();
				}
				break;
		}
	}
}
