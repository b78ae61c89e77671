/*
 * Shows a row of glance emoticons for a photo, one tappable child per glance, and each child flips
 * with a 3D turn between the emoticon image and the author's avatar. setGlances rebuilds the
 * children from the list, stopping each old child's animation before removing it and cancelling
 * any nickname toast on screen. Each child tells a listener before it turns to its avatar. The
 * overlay answers by showing that author's nickname in one reused toast and flipping back any
 * other child that is showing its avatar, so only the tapped child is left on its avatar.
 */
package com.midafen.midafen;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.midafen.shotvibelib.AlbumPhotoGlance;
import com.midafen.shotvibelib.AlbumUser;

import java.util.List;

public class PhotoUserGlancesOverlayView extends LinearLayout {
	/**
	 * Created on the first flip to an avatar and reused after that, so each new nickname replaces
	 * the text of the same toast.
	 */
	private Toast mAuthorNicknameToast = null;

	public PhotoUserGlancesOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGlances(List<AlbumPhotoGlance> glances) {
		Log.i("GLANCE", "setGlances: " + glances.size());

		// Animations are cleared before removal so that a flip still running stops on a view that
		// is being thrown away.
		while (getChildCount() > 0) {
			getChildAt(0).clearAnimation();
			removeViewAt(0);
		}

		if (mAuthorNicknameToast != null) {
			mAuthorNicknameToast.cancel();
		}

		for (AlbumPhotoGlance glance : glances) {
			GlanceEmoticonView glanceEmoticonView = new GlanceEmoticonView(getContext());
			glanceEmoticonView.setEmoticonName(glance.getEmoticonName());
			glanceEmoticonView.setAuthor(glance.getAuthor());
			// Runs before the tapped view changes its own state, and so before its rotation
			// starts.
			glanceEmoticonView.mWillFlipToAvatarListener = new GlanceEmoticonView.WillFlipToAvatarListener() {
			    @Override
                public void willFlipToAvatar(GlanceEmoticonView view) {
			    	if (mAuthorNicknameToast == null) {
			    		mAuthorNicknameToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
			    	}

			    	mAuthorNicknameToast.setText(view.getAuthor().getMemberNickname());
			    	mAuthorNicknameToast.show();

					// Flip every other view that shows an avatar back to its emoticon
					for (int i = 0; i < getChildCount(); i++) {
						GlanceEmoticonView emoticonView = (GlanceEmoticonView)getChildAt(i);
						// The tapped view is skipped by identity; it would also pass the second
						// test, since it still reports viewing its emoticon while the listener
						// runs.
						if (emoticonView != view && !emoticonView.isViewingEmoticon()) {
							emoticonView.flip();
						}
					}
                }
			};
			addView(glanceEmoticonView);
		}
	}




	/**
	 * One glance: the emoticon image centred in a frame, with a larger avatar image in the same
	 * frame and only one of the two visible; a click flips between them.
	 */
	private static class GlanceEmoticonView extends FrameLayout {
	    public WillFlipToAvatarListener mWillFlipToAvatarListener = null;

	    public interface WillFlipToAvatarListener {
	        void willFlipToAvatar(GlanceEmoticonView view);
	    }

		/**
		 * True while the emoticon is the side shown; flip toggles it at the start of the
		 * animation, so during a rotation it already names the side being turned to.
		 */
		private boolean mViewingEmoticon;
		private AlbumUser mAuthor = null;

		private ImageView mEmoticonImageView = new ImageView(getContext());
		private ImageView mAuthorImageView = new ImageView(getContext());

		public GlanceEmoticonView(Context context) {
			super(context);

			float density = getContext().getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding: at density 2.0, 32 dp gives (int)64.5 = 64 px,
			// and 48 dp gives 96 px.
			int emoticonSize = (int)(32.0f * density + 0.5f);
			int authorSize = (int)(48.0f * density + 0.5f);

			LayoutParams emoticonParams = new LayoutParams(emoticonSize, emoticonSize);
			emoticonParams.gravity = Gravity.CENTER;
			mEmoticonImageView.setLayoutParams(emoticonParams);

			mAuthorImageView.setLayoutParams(new LayoutParams(authorSize, authorSize));

			mEmoticonImageView.setImageDrawable(null);
			mAuthorImageView.setImageDrawable(null);

			addView(mEmoticonImageView);
			addView(mAuthorImageView);

			// Both images are added before this call, which sets their visibility so the emoticon
			// side shows first.
			setViewingEmoticon(true);

			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					GlanceEmoticonView.this.flip();
				}
			});
		}

		public void flip() {
		    // The listener hears only of turns from emoticon to avatar, and before the state
		    // toggles.
		    if (mViewingEmoticon && (mWillFlipToAvatarListener != null)) {
		        mWillFlipToAvatarListener.willFlipToAvatar(this);
		    }

		    mViewingEmoticon = !mViewingEmoticon;

		    // A new animation is built on every flip; startAnimation replaces any animation still
		    // running on this view.
		    Animation rotationAnimation = new Animation() {
		        private Camera mCamera = new Camera();
		        private float mCenterX;
		        private float mCenterY;

		        @Override
		        public void initialize(int width, int height, int parentWidth, int parentHeight) {
		            super.initialize(width, height, parentWidth, parentHeight);
		            // Integer division: a width of 97 px puts the pivot at 48.
		            mCenterX = width / 2;
		            mCenterY = height / 2;
		        }

		        @Override
		        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		            boolean beginRotation;

		            // The side shown swaps halfway through the rotation
		            float rotations = 180.0f * interpolatedTime;
		            // Example turning to the avatar (state now false): at t=0.25 the angle is 45
		            // and the emoticon shows; at t=0.75 it is 135-180 = -45 and the avatar shows.
		            // After the sign change below these are -45 and 45, so the view turns edge-on
		            // at t=0.5 and comes back face-on showing the new side.
		            if (interpolatedTime >= 0.5f) {
		                rotations -= 180.0f;
		                beginRotation = mViewingEmoticon;
		            } else  {
		                beginRotation = !mViewingEmoticon;
		            }

		            if (beginRotation) {
		                mEmoticonImageView.setVisibility(View.VISIBLE);
		                mAuthorImageView.setVisibility(View.INVISIBLE);
		            } else {
		                mEmoticonImageView.setVisibility(View.INVISIBLE);
		                mAuthorImageView.setVisibility(View.VISIBLE);
		            }

		            // Turning back to the emoticon keeps the positive angles, so it rotates the
		            // opposite way to turning towards the avatar.
		            if (!mViewingEmoticon) {
		                rotations = -rotations;
		            }

		            Matrix matrix = transformation.getMatrix();

		            // Saving and restoring the camera makes each frame rotate from zero instead of
		            // adding to the previous frame's angle.
		            mCamera.save();
		            mCamera.rotateY(rotations);
		            mCamera.getMatrix(matrix);
		            mCamera.restore();

		            // Moving the centre to the origin before the rotation and back after it makes
		            // the view turn about its own vertical centre line.
		            matrix.preTranslate(-mCenterX, -mCenterY);
		            matrix.postTranslate(mCenterX, mCenterY);
		        }
		    };

		    // 300 ms per flip, which puts the side swap at 150 ms.
		    rotationAnimation.setDuration(300);
		    rotationAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		    startAnimation(rotationAnimation);
		}

		public void setViewingEmoticon(boolean viewingEmoticon) {
			mViewingEmoticon = viewingEmoticon;

			if (mViewingEmoticon) {
				mEmoticonImageView.setVisibility(View.VISIBLE);
				mAuthorImageView.setVisibility(View.INVISIBLE);
			} else {
				mEmoticonImageView.setVisibility(View.INVISIBLE);
				mAuthorImageView.setVisibility(View.VISIBLE);
			}
		}

		public boolean isViewingEmoticon() {
			return mViewingEmoticon;
		}

		/**
		 * The name is appended to a fixed remote base address and loaded asynchronously into the
		 * emoticon image.
		 */
		public void setEmoticonName(String emoticonName) {
			ImageLoader.getInstance().displayImage(
					"https://glance-emoticons.s3.amazonaws.com/" + emoticonName,
					mEmoticonImageView);
		}

		/**
		 * The author's avatar URL is read straight away, so the author must not be null; the
		 * stored author also supplies the nickname for the toast.
		 */
		public void setAuthor(AlbumUser author) {
			mAuthor = author;
			ImageLoader.getInstance().displayImage(mAuthor.getMemberAvatarUrl(), mAuthorImageView);
		}

		public AlbumUser getAuthor() {
			return mAuthor;
		}
	}
}
