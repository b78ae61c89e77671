/*
 * Runs a full-screen camera screen where the user shoots a series of photos and picks one of up to
 * eight cached albums on a vertical pager. onCreate builds the views, the pager with its dot
 * indicator, and the listeners. onResume opens a camera and sets its parameters, and onPause and
 * switchCamera release it. Each shot passes from onPictureTaken to a SavePhotoTask, which writes
 * the JPEG to a temp file, sets its EXIF orientation, posts a thumbnail and pile animation to the
 * UI thread, and restarts the preview. The saved paths go to GalleryImagesActivity through
 * toChecking, and the Back key deletes them.
 */
package com.midafen.midafen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is both the shutter callback and the JPEG callback passed to takePicture, so
 * onShutter and onPictureTaken receive every shot taken here.
 */
public class CameraActivity extends FragmentActivity implements ShutterCallback, PictureCallback {

    private RelativeLayout cameraLayout;
    private VerticalTextView numberOfPhotosTextView;
    private VerticalTextView messageTextView;
    private CameraOverlayDrawableView cameraOverlayDrawableView;

    /**
     * Null while the activity is paused or between release and reopen; onResume configures a
     * camera only when this is null.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    private ImageButton switchButton;
    private ImageButton flashButton;
    private ImageButton takePictureButton;
    private ImageView pileImageView;
    private ImageView animationImageView;
    private ImageView flashEffectImageView;
    /**
     * Read once from the package manager; touch-to-focus runs only when it is true.
     */
    private boolean hasAutofocus;
    /**
     * Stays -1 before API 9, where the code paths that read it are not taken; from API 9 it holds
     * a CameraInfo facing constant, which getCameraId turns into a camera index.
     */
    private int cameraType = -1;
    /**
     * Cycles off, auto, on, off through the flash button, and onResume reapplies it each time a
     * camera is opened.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Set while a face-triggered autofocus is running, so each face callback does not start
     * another; cleared by the first frame with no faces.
     */
    private boolean isFocusingFaceDetection = false;
    /**
     * Set by a touch focus and also cleared only by a frame with no faces, so face autofocus stays
     * off after a touch until the faces leave the frame.
     */
    private boolean isFocusingOnTouch = false;
    /**
     * True while a shot may be taken. The shutter handlers set it false, and it becomes true again
     * when SavePhotoTask restarts the preview, so a second press cannot start another capture
     * before the first is saved.
     */
    private boolean inPreview = false;
    private boolean isOrientationListenerEnabled = false;
    private OrientationEventListener orientationEventListener;
    /**
     * The device orientation rounded to 0, 90, 180 or 270; SavePhotoTask reads it to rotate the
     * thumbnail and choose the EXIF tag.
     */
    private int currentOrientation = 0;
    /**
     * Start angle for the next turnView animation; always the negative of the last applied
     * orientation.
     */
    private int currentDegree = 0;
    /**
     * Shared decode options: they downsample thumbnails, and decodeByteArray fills outWidth and
     * outHeight, which the pile thumbnail crop then uses.
     */
    private BitmapFactory.Options options;
    /**
     * Count shown in the pile badge; restored from the saved filename list and incremented by
     * SavePhotoTask.
     */
    private int numberOfTakenPhotos = 0;

    /**
     * Bundle key for mSnappedPhotoFilenames across instance-state saves.
     */
    private static String SNAPPED_PHOTO_FILENAMES_KEY = "snapped_photo_filenames";

    /**
     * Contains the filenames for photos taken with this camera activity. It is
     * possible that the end user might end up unselecting some of the photos
     * that they have already taken, though these photos will still be included
     * in this list
     */
    private ArrayList<String> mSnappedPhotoFilenames = new ArrayList<String>();

    private VerticalViewPager viewPager;
    private LinearLayout viewPagerIndicator;

    /**
     * One entry per pager page and per indicator dot, in the same order, so a page index is also a
     * dot index and an album index.
     */
    private ArrayList<AlbumSummary> albums;

    /**
     * Obtained from the application by connectToAlbumManager; stays null until then.
     */
    private AlbumManager mAlbumManager = null;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);

        // Must run before getCachedAlbums below, since mAlbumManager starts as null.
        connectToAlbumManager();

        albums = new ArrayList<AlbumSummary>(mAlbumManager.getCachedAlbums());

        // Reverse the albums list, so that the latest album is the default
        // selection
        Collections.reverse(albums);
        // Keep at most 8 albums
        while (albums.size() > 8) {
            albums.remove(0);
        }

        // Rotates the switch, flash and pile icons to match the device while the activity layout
        // itself does not turn.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // The reading is rounded to the nearest multiple of 90: 100 and 80 give 90, and 350
                // gives 360, which wraps to 0. An unknown reading (-1) gives 0.
                int rotation = Math.round(orientation / 90f) * 90;
                if (rotation == 360) {
                    rotation = 0;
                }
                if (currentOrientation != rotation) {
                    // Switches only when the reading is within 20 degrees of a multiple of 90, on
                    // either side. For example, 80 and 100 switch to 90, while 130 does not.
                    // This stops the buttons from flickering near a boundary.
                    if (Math.abs(orientation - rotation) < 21) {
                        currentOrientation = rotation;
                        // Icons turn opposite to the device so they stay upright. currentDegree is
                        // updated only after all three calls, so each view animates from the same
                        // previous angle.
                        turnView(switchButton, -rotation);
                        turnView(flashButton, -rotation);
                        turnView(pileImageView, -rotation);
                        currentDegree = -rotation;
                    }
                }
            }
        };
        // The enabled flag lets onDestroy disable the listener only if it was enabled here.
        if (orientationEventListener.canDetectOrientation()) {
            Log.i("orient", "Can DetectOrientation");
            orientationEventListener.enable();
            isOrientationListenerEnabled = true;
        } else {
            Log.i("orient", "Can't DetectOrientation");
            isOrientationListenerEnabled = false;
        }

        viewPager = (VerticalViewPager) findViewById(R.id.pager);

        // The adapter receives the trimmed, reversed list, so its page count equals albums.size().
        CameraAlbumsViewPagerAdapter albumAdapter = new CameraAlbumsViewPagerAdapter(this, albums);
        viewPager.setAdapter(albumAdapter);

        // The last page is the default album, matching the indicator marked active below when there
        // are no extras.
        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);

        viewPagerIndicator = (LinearLayout) findViewById(R.id.albumViewIndicator);

        // Create ViewPagerIndicator
        for (int i = 0; i < albums.size(); i++) {
            // One dot per album, added in page order so dot i belongs to page i.
            addRoundedIndicatorItem(this, viewPagerIndicator);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong gives 0 when the key is absent, so an intent with extras but no album id
            // selects no page and marks no dot active.
            long albumId = extras.getLong("album_id");
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getId() == albumId) {
                    viewPagerIndicator.getChildAt(i).setBackgroundDrawable(
                            getResources().getDrawable(R.drawable.camera_albumview_indicator_active));
                    // Jumps without animation, so the screen opens directly on the requested
                    // album.
                    viewPager.setCurrentItem(i, false);
                }
                // Checked inside the album loop, so the album bar is hidden only when at least one
                // album exists.
                if (extras.getBoolean("hideTopBar", false)) {
                    findViewById(R.id.albumView).setVisibility(View.GONE);
                }
            }
        } else {
            // Set last indicator active
            viewPagerIndicator.getChildAt(viewPager.getAdapter().getCount() - 1).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.camera_albumview_indicator_active));
        }

        // On each page change every dot is reset, and only the dot at the new position gets the
        // active drawable.
        viewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Update indicator
                for (int i = 0; i < viewPagerIndicator.getChildCount(); i++) {
                    if (i == position) {
                        viewPagerIndicator.getChildAt(position).setBackgroundDrawable(
                                getResources().getDrawable(R.drawable.camera_albumview_indicator_active));
                    } else {
                        viewPagerIndicator.getChildAt(i).setBackgroundDrawable(
                                getResources().getDrawable(R.drawable.camera_albumview_indicator));
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ImageButton leftButton = (ImageButton) findViewById(R.id.albumViewLeftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Moves one page toward the end of the list, that is, toward the default album;
                // the pager ignores a move past the last page.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        ImageButton rightButton = (ImageButton) findViewById(R.id.albumViewRightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Moves one page toward index 0, the opposite of the left button.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        options = new BitmapFactory.Options();
        // Thumbnails decode at 1/16 of the width and height; a 4000x3000 JPEG gives a 250x188
        // bitmap or close to it.
        options.inSampleSize = 16;
        pileImageView = (ImageView) findViewById(R.id.pileImageView);
        animationImageView = (ImageView) findViewById(R.id.animationImageView);
        numberOfPhotosTextView = (VerticalTextView) findViewById(R.id.numberOfPhotos);
        messageTextView = (VerticalTextView) findViewById(R.id.messageTextView);
        flashEffectImageView = (ImageView) findViewById(R.id.flashImageView);


        if (savedInstanceState != null) {
            // Restores the paths saved by onSaveInstanceState, so photos already taken survive a
            // recreation such as a rotation.
            mSnappedPhotoFilenames = savedInstanceState.getStringArrayList(SNAPPED_PHOTO_FILENAMES_KEY);

            numberOfTakenPhotos = mSnappedPhotoFilenames.size();
            if (numberOfTakenPhotos > 0) {
                // The last path is the most recent shot, and it becomes the thumbnail on the pile.
                Bitmap bmp = BitmapFactory.decodeFile(mSnappedPhotoFilenames.get(numberOfTakenPhotos - 1), options);
                pileImageView.setImageBitmap(bmp);
            }
        }
        numberOfPhotosTextView.setText("" + numberOfTakenPhotos);

        hasAutofocus = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        cameraLayout = (RelativeLayout) findViewById(R.id.cameraRelativeLayout);
        // The preview view is placed now; the camera itself is attached in onResume.
        mPreview = new CameraPreview(this);
        mPreview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The overlay that draws faces and focus boxes, and takes touches, exists only on API 14
        // and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            RelativeLayout overlayLayout = (RelativeLayout) findViewById(R.id.cameraOverlayDrawableView);
            cameraOverlayDrawableView = new CameraOverlayDrawableView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            cameraOverlayDrawableView.setLayoutParams(params);
            overlayLayout.addView(cameraOverlayDrawableView);
            cameraOverlayDrawableView.clear();

            cameraOverlayDrawableView.setOnTouchListener(new OnTouchListener() {

                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touch focus needs autofocus hardware and the API 14 focus-area methods.
                    if (hasAutofocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Camera.Parameters params = mCamera.getParameters();
                        ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                        Point outPoint = new Point();
                        // Uses the display size rather than the view size, so the mapping assumes
                        // the overlay fills the screen.
                        getWindow().getWindowManager().getDefaultDisplay().getSize(outPoint);
                        int W = outPoint.x;
                        int H = outPoint.y;

                        // Map the touch point into the camera's -1000..1000 focus coordinate space
                        focusAreas.clear();
                        // Maps the touch point to a 200 by 400 box in the camera's -1000..1000
                        // area space. For example, on a 1080x1920 display a touch at (540, 960)
                        // gives 1000 - 1100 = -100 to 100 in x and -200 to 200 in y. The box
                        // centre is (x*2000/W - 1000, y*2000/H - 1000). Near the screen edges the
                        // box is cut at +-1000, as the camera accepts no area past it.
                        Rect focusRect = new Rect((int)(event.getX() * 2000 / W - 1100),
                                (int)(event.getY() * 2000 / H - 1200),
                                (int)(event.getX() * 2000 / W - 900),
                                (int)(event.getY() * 2000 / H - 800));
                        // Clips the box to the camera's area range; if the box already lies
                        // inside, it is left unchanged.
                        focusRect.intersect(-1000, -1000, 1000, 1000);

                        // Shows the focus box on the overlay; the autofocus callback clears it
                        // with null.
                        cameraOverlayDrawableView.drawTouchRect(focusRect, cameraType);
                        // Weight 1000 is the highest the camera area API accepts for a single
                        // area.
                        focusAreas.add(new Camera.Area(focusRect, 1000));

                        // Areas are set only if the camera supports at least one focus area; a
                        // rejected parameter set is ignored and focusing still runs.
                        if (params.getMaxNumFocusAreas() > 0) {
                            params.setFocusAreas(focusAreas);
                            params.setMeteringAreas(focusAreas);
                            try {
                                mCamera.setParameters(params);
                            } catch(RuntimeException ex) {}
                        }

                        // Set before autoFocus so a face callback arriving meanwhile does not
                        // start its own focus.
                        isFocusingOnTouch = true;
                        try {
                            // Autofocus failures are swallowed, so a busy or released camera does
                            // not crash the touch handler.
                            mCamera.autoFocus(new AutoFocusCallback() {

                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    cameraOverlayDrawableView.drawTouchRect(null, cameraType);
                                    // Cancelling after the result unlocks focus, so later focus
                                    // requests and shots are not held at this point.
                                    mCamera.cancelAutoFocus();
                                }
                            });
                        } catch(RuntimeException ex) {}
                    }
                    // The touch is not consumed, so the event can still reach other handlers.
                    return false;
                }
            });
        }

        cameraLayout.addView(mPreview);

        takePictureButton = (ImageButton) findViewById(R.id.takePictureButton);
        takePictureButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    // Before API 9 the camera focuses first and the shot is taken in the focus
                    // callback, only if shooting is still allowed by then.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        mCamera.autoFocus(new AutoFocusCallback() {

                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                if (inPreview) {
                                    takePictureFlashEffect(flashEffectImageView);
                                    // Raw and postview callbacks are null, so only the shutter and
                                    // the final JPEG are delivered back to this activity.
                                    mCamera.takePicture(CameraActivity.this, null, null, CameraActivity.this);
                                    // Blocks more presses until SavePhotoTask restarts the
                                    // preview.
                                    inPreview = false;
                                }
                            }
                        });
                    } else {
                        if (inPreview) {
                            takePictureFlashEffect(flashEffectImageView);
                            mCamera.takePicture(CameraActivity.this, null, null, CameraActivity.this);
                            inPreview = false;
                        }
                    }
                }
            }
        });

        switchButton = (ImageButton) findViewById(R.id.switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // switchCamera opens the other camera; the following onPause releases it and
                // onResume reopens it by cameraType, so flash, face detection and picture size are
                // applied to it.
                switchCamera();
                onPause();
                onResume();
            }

        });

        flashButton = (ImageButton) findViewById(R.id.flashButton);
        flashButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press moves to the next mode and sets both the camera and the button icon.
                if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                    setFlashMode(flashMode);
                    ((ImageButton)v).setImageResource(R.drawable.ic_flash_off);
                } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                    setFlashMode(flashMode);
                    ((ImageButton)v).setImageResource(R.drawable.ic_flash_auto);
                } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                    setFlashMode(flashMode);
                    ((ImageButton)v).setImageResource(R.drawable.ic_flash_on);
                }
            }
        });

        // Set rear camera in first time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Back-facing is the starting choice; switchCamera flips it and onResume opens by it.
            cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filename list is saved; the count and thumbnail are rebuilt from it in
        // onCreate.
        outState.putStringArrayList(SNAPPED_PHOTO_FILENAMES_KEY, mSnappedPhotoFilenames);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    // This method called when the activity created first time, & return from
    // new photo view.
    protected void onResume() {
        super.onResume();

        // Does nothing if a camera is already open, so calling onResume twice does not open a
        // second one.
        if (mCamera == null) {
            // Only with two or more cameras is a camera chosen by facing; otherwise the default
            // one opens and the switch button is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    && Camera.getNumberOfCameras() >= 2) {
                // Open the camera of the selected type
                mCamera = Camera.open(getCameraId(cameraType));
            } else {
                // Open the default camera
                mCamera = Camera.open();
                switchButton.setVisibility(View.GONE);
            }

            // The preview gets the new camera before any parameters are set.
            mPreview.setCamera(mCamera);
            Camera.Parameters params = mCamera.getParameters();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                FaceDetectionListener faceDetectorListener = new FaceDetectionListener() {

                    @Override
                    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                        // Redraws face boxes on every callback, including an empty list, which
                        // clears them.
                        cameraOverlayDrawableView.drawFaces(faces, cameraType);

                        if (faces.length > 0) {
                            // A focus starts only when no face or touch focus is running, so
                            // steady faces trigger one focus rather than one per frame.
                            if (!isFocusingFaceDetection && !isFocusingOnTouch) {
                                isFocusingFaceDetection = true;
                                try {
                                    mCamera.autoFocus(new AutoFocusCallback() {

                                        @Override
                                        public void onAutoFocus(boolean success, Camera camera) {
                                            mCamera.cancelAutoFocus();
                                        }
                                    });
                                } catch(RuntimeException ex) {}
                            }
                        } else {
                            // A frame with no faces resets both flags, allowing the next face to
                            // trigger focus again.
                            isFocusingFaceDetection = false;
                            isFocusingOnTouch = false;
                        }
                    }
                };
                // Face detection starts only if the camera reports it can detect at least one
                // face.
                if (params.getMaxNumDetectedFaces() > 0) {
                    mCamera.setFaceDetectionListener(faceDetectorListener);
                    mCamera.startFaceDetection();
                }
            }

            // A null flash list means the camera has no flash, so the button is hidden. Otherwise
            // each reopen applies the flash mode the button shows.
            if (params.getSupportedFlashModes() == null) {
                flashButton.setVisibility(View.GONE);
            } else {
                params.setFlashMode(flashMode);
                flashButton.setVisibility(View.VISIBLE);
            }

            // 100 is the top of the JPEG quality range.
            params.setJpegQuality(100);

            // This size is replaced below by getBestPictureQuality, so only the later choice
            // reaches the camera.
            Camera.Size size = getBestPictureSize(params);
            params.setPictureSize(size.width, size.height);
            params.setPictureFormat(ImageFormat.JPEG);

            List<Camera.Size> list = params.getSupportedPictureSizes();
            // The final picture size is the largest supported size that also appears in the
            // preferred size list.
            size = getBestPictureQuality(list);

            params.setPictureSize(size.width, size.height);
            // All parameters are sent in one call, after every value has been set.
            mCamera.setParameters(params);

            // Marks shooting as allowed once the camera is open and configured.
            inPreview = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            if (inPreview) {
                // The preview is stopped only if it is marked as running.
                mCamera.stopPreview();
                inPreview = false;
            }
            // The preview is detached before release so it no longer uses the closed camera.
            mPreview.setCamera(null);
            mCamera.lock();
            mCamera.release();
            // Clearing the field is what lets onResume open a camera again.
            mCamera = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera, menu);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            // The settings item is consumed without doing anything.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static int getCameraId(int type) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == type) {
                return i;
            }
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void switchCamera() {
        if (mCamera != null) {
            // The old camera is stopped, detached and released before the other one is opened,
            // since a device generally allows only one open camera.
            mCamera.stopPreview();
            mPreview.setCamera(null);
            mCamera.lock();
            mCamera.release();
            mCamera = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Clears face and focus boxes drawn for the old camera.
                cameraOverlayDrawableView.clear();
            }
        }

        // Switch only while SDK_INT >= 9
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCamera = Camera.open(getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT));
                cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                mCamera = Camera.open(getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK));
                cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        } else {
            mCamera = Camera.open();
        }

        // The preview view is rebuilt for the new camera rather than reused.
        cameraLayout.removeAllViews();
        mPreview = new CameraPreview(this);
        mPreview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cameraLayout.addView(mPreview);
        mPreview.setCamera(mCamera);
        mCamera.startPreview();
    }

    /**
     * Saves one JPEG off the UI thread and hands back the file path, or null if any file step
     * fails.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {

        private Camera camera;
        private Bitmap bitmap;

        public SavePhotoTask(Camera camera) {
            // Kept so the preview restarts on the camera that took the shot.
            this.camera = camera;
        }

        @Override
        protected String doInBackground(byte[]... jpeg) {
            final PhotoFilesManager photoFilesManager = PhotoFilesManager.getInstance(CameraActivity.this);

            File photoFile = null;

            photoFilesManager.getUploadsDir();

            try {
                // Creates a uniquely named camera*.jpg in the uploads directory; if that fails,
                // the task returns null and onPostExecute restarts the preview.
                photoFile = File.createTempFile("camera", ".jpg", photoFilesManager.getUploadsDir());
            } catch (IOException e) {
                e.printStackTrace();

                return null;
            }

            // The counter is incremented on the background thread. onPictureTaken reads it just
            // before execute to decide whether to show the first-photo message.
            numberOfTakenPhotos++;
            // Rotation for the pile thumbnail only. Back camera: the current orientation itself.
            // Front camera: 0 gives 180 and 180 gives 90, while 90 and 270 get no rotation.
            Matrix matrix = new Matrix();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    matrix.postRotate(currentOrientation);
                } else {
                    if (currentOrientation == 0) {
                        matrix.postRotate(180);
                    } else if (currentOrientation == 180) {
                        matrix.postRotate(90);
                    }
                }
            } else {
                matrix.postRotate(currentOrientation);
            }

            // Save the JPEG data to the file
            try {
                // The data is written and then closed in a finally block, so the stream is closed
                // even when the write fails.
                FileOutputStream fos = new FileOutputStream(photoFile.getAbsolutePath());
                try {
                    fos.write(jpeg[0]);
                    fos.flush();
                } finally {
                    fos.close();
                }

                // Save exif orientation
                ExifInterface ei = new ExifInterface(photoFile.getAbsolutePath());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // The tag depends on facing: back maps 0, 90, 180 to 6, 3, 8, and front maps
                    // them to 8, 3, 6; at 270 the tag is not set at all.
                    if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        if (currentOrientation == 0) {
                            ei.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                        } else if (currentOrientation == 90) {
                            ei.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
                        } else if (currentOrientation == 180) {
                            ei.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
                        }
                    } else {
                        if (currentOrientation == 0) {
                            ei.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
                        } else if (currentOrientation == 90) {
                            ei.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
                        } else if (currentOrientation == 180) {
                            ei.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                        }
                    }
                } else {
                    if (currentOrientation == 0) {
                        ei.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                    } else if (currentOrientation == 90) {
                        ei.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
                    } else if (currentOrientation == 180) {
                        ei.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
                    }
                }
                // Rewrites the file with the new orientation tag; an IOException here returns null
                // like a failed write.
                ei.saveAttributes();

                // Uses the shared 1/16 options, which also fill outWidth and outHeight for the
                // crop below.
                bitmap = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, options);

                if (pileImageView != null) {
                    // Views and the preview are touched from the UI thread through post, since
                    // this method runs on a worker thread.
                    pileImageView.post(new Runnable() {

                        @Override
                        public void run() {
                            numberOfPhotosTextView.setText("" + numberOfTakenPhotos);
                            // The pile shows the rotated thumbnail, while the flying animation
                            // shows it unrotated.
                            pileImageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, options.outWidth,
                                    options.outHeight, matrix, false));
                            animationImageView.setImageBitmap(bitmap);
                            animationImageView.setVisibility(View.VISIBLE);
                            startToPileAnimation(animationImageView);
                            // Restarting the preview here, together with inPreview, is what allows
                            // the next shot.
                            camera.startPreview();
                            inPreview = true;
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Returns null on any IO failure, and then onPostExecute records nothing and restarts
            // the preview.
            return photoFile.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String photoFilename) {
            if (photoFilename != null) {
                // A path is added only after the file and its EXIF are written.
                mSnappedPhotoFilenames.add(photoFilename);
            } else {
                // The shot was lost; the preview restarts so the next one can be taken
                camera.startPreview();
                inPreview = true;
            }
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Read before the task that counts this shot starts. A shot is only possible once the
        // previous one is counted, so no count is missed.
        boolean firstPhoto = (numberOfTakenPhotos == 0);
        // A new task per shot, since an AsyncTask can be executed only once.
        SavePhotoTask savePhotoTask = new SavePhotoTask(camera);
        savePhotoTask.execute(data);

        // Shows the hint only for the first photo. It fades in over 399 ms, stays for
        // 3000 ms, then fades out.
        if (firstPhoto) {
            messageTextView.setVisibility(View.VISIBLE);

            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            fadeIn.setDuration(399);
            fadeIn.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The interval equals the total, so nothing happens on tick and onFinish runs
                    // once, 3000 ms after the fade-in ends.
                    CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {

                        @Override
                        public void onTick(long millisUntilFinished) { }

                        @Override
                        public void onFinish() {
                            Animation fadeOut = AnimationUtils.loadAnimation(CameraActivity.this,
                                    android.R.anim.fade_out);
                            fadeOut.setDuration(399);
                            // Hidden before the fade-out starts, so the view ends up gone whatever
                            // the animation does.
                            messageTextView.setVisibility(View.GONE);
                            messageTextView.startAnimation(fadeOut);
                        }
                    };
                    countDownTimer.start();
                }
            });
            messageTextView.startAnimation(fadeIn);
        }
    }

    private void setFlashMode(String mode) {
        // Requires an open camera; the flash button only calls it while the screen is running.
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(mode);
        mCamera.setParameters(params);
    }

    @Override
    public void onShutter() {
        // The shutter callback only logs; passing it to takePicture is enough to get the shutter
        // signal.
        Log.i("camera", "shutter");
    }

    /**
     * Flies the shot toward the pile: x from 0 to overlay width/2 - pile width*1.5, y from 0 to
     * overlay height/2 - pile width/1.5, shrinking to 15% and fading out over 500 ms, then hidden.
     * With an overlay width of 1080 and a pile width of 100, x ends at 390.
     */
    public void startToPileAnimation(final ImageView img) {
        List<Animator> animList = new ArrayList<Animator>();
        AnimatorSet animSet = new AnimatorSet();

        ValueAnimator translateXAnimation = ObjectAnimator.ofFloat(img, "x",
                new float[] {
                    0f, cameraOverlayDrawableView.getWidth() / 2 - pileImageView.getWidth() * 1.5f
                });
        ValueAnimator translateYAnimation = ObjectAnimator.ofFloat(img, "y",
                new float[] {
                    0f, cameraOverlayDrawableView.getHeight() / 2 - pileImageView.getWidth() / 1.5f
                });
        ValueAnimator scaleXAnimation = ObjectAnimator.ofFloat(img, "scaleX", new float[] {
            1, 0.15f
        });
        ValueAnimator scaleYAnimation = ObjectAnimator.ofFloat(img, "scaleY", new float[] {
            1, 0.15f
        });
        ValueAnimator alphaAnimation = ObjectAnimator.ofFloat(img, "alpha", new float[] {
            1f, 0f
        });

        animList.add(translateXAnimation);
        animList.add(translateYAnimation);
        animList.add(scaleXAnimation);
        animList.add(scaleYAnimation);
        animList.add(alphaAnimation);
        // All five animations run at once, and the set's duration overrides each one's own.
        animSet.playTogether(animList);
        animSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                img.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
        });
        animSet.setDuration(500);
        animSet.start();
    }

    /**
     * A short white flash: alpha rises from 0 to 0.1 in 60 ms, falls back in another 60 ms, and
     * the view is then hidden, 120 ms in all.
     */
    private void takePictureFlashEffect(final ImageView img) {
        img.setVisibility(View.VISIBLE);
        ValueAnimator alphaAnimationIn = ObjectAnimator.ofFloat(img, "alpha", new float[] {
            0.0f, 0.1f
        });
        alphaAnimationIn.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator alphaAnimationOut = ObjectAnimator.ofFloat(img, "alpha", new float[] {
                    0.1f, 0.0f
                });
                alphaAnimationOut.setDuration(60);
                alphaAnimationOut.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        img.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }
                });
                alphaAnimationOut.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
        });
        alphaAnimationIn.setDuration(60);
        alphaAnimationIn.start();
    }

    /**
     * Returns the supported size with the largest width times height, keeping the earlier one on a
     * tie, or null for an empty list.
     */
    private Camera.Size getBestPictureSize(Camera.Parameters params) {
        List<Camera.Size> list = params.getSupportedPictureSizes();
        Camera.Size bestFitSize = null;

        for (Camera.Size s : list) {
            if (bestFitSize == null) {
                bestFitSize = s;
            } else {
                int newS = s.width * s.height;
                int oldS = bestFitSize.width * bestFitSize.height;
                if (newS > oldS) {
                    // Set new or better value
                    bestFitSize = s;
                }
            }
        }

        return bestFitSize;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disables the listener only if onCreate enabled it.
        if (isOrientationListenerEnabled) {
            orientationEventListener.disable();
        }
    }

    /**
     * Rotates a view about its centre from currentDegree to the given angle in 300 ms at a
     * constant rate; fill-after keeps it at the final angle. For example, with the device turned
     * to 90 an icon goes from 0 to -90.
     */
    public void turnView(View view, int degrees) {
        RotateAnimation anim = new RotateAnimation(currentDegree, degrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(300);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    /**
     * @param strValues must be specified in the form of "XxY", where "X" is a
     *        width, an "Y" is height. Example: "640x480"
     * @return True if strValues equals camera width, height; False otherwise.
     */
    public static boolean checkSupportPictureSize(String strValues, Camera.Size size) {
        int width;
        int height;
        boolean ret = false;

        int index = strValues.indexOf('x');
        if (index != -1) {
            width = Integer.parseInt(strValues.substring(0, index));
            height = Integer.parseInt(strValues.substring(index + 1));
            if (size.width == width && size.height == height) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * The first pass leaves ret at the last listed size that matches a preferred entry; the second
     * replaces it with any matching size of strictly larger area. With 1024x768 and 640x480 both
     * preferred, ret is 1024x768. With no match, the result is null.
     */
    public Camera.Size getBestPictureQuality(List<Camera.Size> sizes) {
        Camera.Size ret = null;

        for (int i = 0; i < sizes.size(); i++) {
            for (String s : getResources().getStringArray(R.array.pref_camera_picturesize_entryvalues)) {
                // Check whether preferred quality picture is supported.
                if (checkSupportPictureSize(s, sizes.get(i)) == true) {
                    ret = sizes.get(i);
                    break;
                }
            }
        }

        for (int i = 0; i < sizes.size(); i++) {
            for (String s : getResources().getStringArray(R.array.pref_camera_picturesize_entryvalues)) {
                if (checkSupportPictureSize(s, sizes.get(i)) == true) {
                    if (sizes.get(i).width * sizes.get(i).height > ret.width * ret.height) {
                        ret = sizes.get(i);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Adds one 10dp by 15dp indicator dot in pixels, rounded to the nearest pixel; at density 2 it
     * is 20 by 30.
     */
    private static void addRoundedIndicatorItem(Context context, LinearLayout viewPagerIndicator) {
        View imageView = new View(context);

        float d = context.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int)(10 * d + 0.5f), (int)(15 * d + 0.5f));

        imageView.setLayoutParams(lp);
        imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.camera_albumview_indicator));
        viewPagerIndicator.addView(imageView);
    }

    public void toChecking(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Clears the overlay boxes before leaving the screen.
            cameraOverlayDrawableView.clear();
        }

        Intent intent = new Intent(this, GalleryImagesActivity.class);

        // The list is copied into an array for the intent extra, in shooting order.
        String[] snappedPhotoFilenamesArray = new String[mSnappedPhotoFilenames.size()];
        mSnappedPhotoFilenames.toArray(snappedPhotoFilenamesArray);

        intent.putExtra("com.midafen.midafen.SNAPPED_PHOTO_FILENAMES", snappedPhotoFilenamesArray);

        // Request code 2 is what onActivityResult matches.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    // The current page's album id is added to the returned intent and passed up,
                    // and this screen then closes.
                    data.putExtra("albumId", albums.get(viewPager.getCurrentItem()).getId());
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;

            default:
                break;
        }

    }

    private void connectToAlbumManager() {
        // Fetched once from the application; later calls keep the same manager.
        if (mAlbumManager == null) {
            MidaFenApplication app = (MidaFenApplication)getApplication();
            mAlbumManager = app.getAlbumManager();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back deletes every file taken in this session; failed deletes are ignored and the list
        // itself is not cleared.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The user is not happy with the photos they have just snapped.
            // Delete those photos and don't import anything.
            for (String f : mSnappedPhotoFilenames) {
                final File file = new File(f);
                file.delete();
            }
        }

        // Passed on to the superclass, so Back still performs its normal action after the files
        // are deleted.
        return super.onKeyUp(keyCode, event);
    }
}
