/*
 * Supplies the rows of an album's member list, reusing row views through a view holder. The
 * current user, identified by the user id from the stored auth data, gets a leave button, while
 * every other member shows or hides invite-status views depending on their invite status. Leaving
 * asks for confirmation, calls the API on a worker thread, and then either finishes the hosting
 * activity or shows an error dialog whose retry starts the whole leave again. The context must be
 * an Activity whose application is a MidaFenApplication, since leaveAlbum casts it to both.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumMember;
import com.midafen.shotvibelib.AuthData;

public class AlbumMembersListArrayAdapter extends ArrayAdapter<AlbumMember> {

	/**
	 * Compared with each member's id to decide which row gets the leave button.
	 */
	private final long userId;
	private final long albumId;

	private final LayoutInflater layoutInflater;

	public AlbumMembersListArrayAdapter(Context context, long albumId) {
		// Passes 0 as the layout resource because getView inflates the row itself.
		super(context, 0);
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AuthData userData = UserSettings.getAuthData(context);
		if (userData != null) {
			this.userId = userData.getUserId();
		} else {
			// The adapter cannot tell which row is the user's own without auth data, so
			// construction fails instead.
			throw new RuntimeException("UserSettings.getAuthData returned null");
		}

		this.albumId = albumId;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are stored once in a ViewHolder tag.
        if (convertView == null)
        {
            convertView = this.layoutInflater.inflate(R.layout.album_members_list_row, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView)convertView.findViewById(R.id.albumMemberName);
            viewHolder.avatar = (ImageView)convertView.findViewById(R.id.albumMemberPhoto);
            viewHolder.inviteStatusTextView = (TextView)convertView.findViewById(R.id.inviteStatusTextView);
            viewHolder.inviteStatusImageView = (ImageView)convertView.findViewById(R.id.inviteStatusImageView);
            viewHolder.inviteStatusDivider = (ImageView)convertView.findViewById(R.id.inviteStatusDivider);
            viewHolder.leaveButton = (Button)convertView.findViewById(R.id.leaveButton);
            convertView.setTag(viewHolder);
        }

		// Retrieve the corresponding album member item
        AlbumMember member = getItem(position);
        ViewHolder holder = (ViewHolder)convertView.getTag();

        holder.name.setText(member.getUser().getMemberNickname());

        // Cleared first because a recycled row would otherwise keep the previous member's avatar,
        // either while loading or for good when this member has no avatar URL.
        holder.avatar.setImageDrawable(null);

		if (member.getUser().getMemberAvatarUrl() != null) {
			ImageLoader.getInstance().displayImage(member.getUser().getMemberAvatarUrl(), holder.avatar);
		}

		if (member.getUser().getMemberId() == userId) {
			// This is your own self
			holder.inviteStatusImageView.setVisibility(View.GONE);
			holder.inviteStatusTextView.setVisibility(View.GONE);
			holder.inviteStatusDivider.setVisibility(View.VISIBLE);
			holder.leaveButton.setVisibility(View.VISIBLE);
			// A new listener is set on every bind, so a recycled button never keeps an earlier
			// row's action.
			holder.leaveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			        builder.setTitle(getContext().getString(R.string.leave_album));
			        builder.setMessage(getContext().getString(R.string.are_you_sure_you_want_to_leave_this_album));
			        builder.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.cancel();
			                leaveAlbum();
			            }
			        });
			        builder.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.cancel();
			            }
			        });

			        builder.setCancelable(true);
			        builder.show();
				}
			});
		} else {
			// A null status is treated like JOINED, so no invite status is shown.
			if (member.getInviteStatus() == null || member.getInviteStatus() == AlbumMember.InviteStatus.JOINED) {
	            holder.inviteStatusImageView.setVisibility(View.GONE);
	            holder.inviteStatusTextView.setVisibility(View.GONE);
	            holder.inviteStatusDivider.setVisibility(View.GONE);
			} else if (member.getInviteStatus() == AlbumMember.InviteStatus.SMS_SENT) {
	            holder.inviteStatusImageView.setVisibility(View.VISIBLE);
	            holder.inviteStatusTextView.setVisibility(View.VISIBLE);
	            holder.inviteStatusDivider.setVisibility(View.VISIBLE);
			} else if (member.getInviteStatus() == AlbumMember.InviteStatus.INVITATION_VIEWED) {
	            holder.inviteStatusImageView.setVisibility(View.VISIBLE);
	            holder.inviteStatusTextView.setVisibility(View.VISIBLE);
	            holder.inviteStatusDivider.setVisibility(View.VISIBLE);
			} else {
				// Any status other than null, JOINED, SMS_SENT or INVITATION_VIEWED ends the bind
				// with an exception.
				throw new IllegalStateException("Unknown InviteStatus: " + member.getInviteStatus());
			}
	        // Hidden for everyone else, since a recycled row may last have shown the user's own
	        // row.
	        holder.leaveButton.setVisibility(View.GONE);
		}


        return convertView;
	}

    private static final class ViewHolder
    {
        private TextView name;
        private ImageView avatar;
        private ImageView inviteStatusImageView;
        private TextView inviteStatusTextView;
        private ImageView inviteStatusDivider;
        private Button leaveButton;
    }

	private void leaveAlbum() {
		// Shown on the UI thread before the worker starts and dismissed on both success and
		// failure.
		final ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getContext().getString(R.string.leaving_the_album));
		progressDialog.show();

		// The API call is a network request, so it runs on a separate thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MidaFenApplication app = (MidaFenApplication)(((Activity) getContext()).getApplication());
					AlbumManager albumManager = app.getAlbumManager();

					albumManager.getMidaFenAPI().leaveAlbum(albumId);

					progressDialog.dismiss();
					((Activity)(getContext())).finish();

				} catch (final APIException e) {
					e.printStackTrace();

					// Show an alert
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	                builder.setMessage(e.getLocalizedMessage());
	                builder.setCancelable(false);
	                builder.setNeutralButton(getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });

	                // Retry posts leaveAlbum back to the UI thread, which opens a fresh progress
	                // dialog and starts a new worker thread, so each attempt is independent.
	                builder.setPositiveButton(getContext().getString(R.string.retry), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(final DialogInterface dialog, int which) {
	                    	((Activity)(getContext())).runOnUiThread(new Runnable() {
								@Override
								public void run() {

									((Activity)(getContext())).runOnUiThread(new Runnable() {
										@Override
										public void run() {
				                            leaveAlbum();
										}
									});
									dialog.dismiss();
								}
							});
	                    }
	                });

	                ((Activity)(getContext())).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The progress dialog is closed before the error dialog appears so the
							// two never overlap.
							progressDialog.dismiss();
			                AlertDialog alertDialog = builder.create();
			                alertDialog.show();
						}
					});
				}
			}
		});

		thread.start();
	}
}
