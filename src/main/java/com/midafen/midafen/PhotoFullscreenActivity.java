/*
 * Shows an album's photos full screen in a swipeable pager that loops, and lets the user delete,
 * share, save or react to the current photo with an emoticon ("glance"). onCreate loads the
 * album's photos into entries from the AlbumManager, starts high-priority downloads of each server
 * photo, then reverses and sorts them. onStart then attaches the adapter at a large virtual pager
 * index. Every handler turns the pager index into a list index with a modulo on entries.size(), so
 * entries must never be empty while the screen is open. Deletion runs the API call on a worker
 * thread and posts dialog and list updates back to the UI thread. Glances go through
 * MidaFenAPITask and are merged into the photo's local glance list when the task completes.
 */
package com.midafen.midafen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumMember;
import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.AlbumPhotoGlance;
import com.midafen.shotvibelib.AlbumServerPhoto;
import com.midafen.shotvibelib.AlbumUser;
import com.midafen.shotvibelib.DateTime;
import com.midafen.shotvibelib.MidaFenAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

public class PhotoFullscreenActivity extends SherlockFragmentActivity implements AlbumManager.AlbumContentsListener, PhotoFilesManager.PhotoLoadListener {
    private PhotoFullscreenViewPager viewPager;
    private PhotoFullscreenViewPagerAdapter viewPagerAdapter;
    /**
     * Index into entries, not a pager item. It comes from the launching intent and is refreshed
     * from the pager in onStop and onCreateOptionsMenu.
     */
    private int picPosition;
    /**
     * Passed unchanged to AlbumActivity.sortPhotos to choose the order of entries.
     */
    private int sortingType;
    private LinearLayout hidingPanel;
    private TextView updatedBy;
    private ImageView updatedByAvatar;
    private TextView updatedDate;
    private AlbumManager albumManager;
    private AlbumUser mCurrentUser;

    /**
     * One ACTION_SEND intent reused for the whole screen. Its EXTRA_STREAM is overwritten on each
     * page change and when the menu is built. It is null for a photo that has no server copy yet.
     */
    private Intent shareIntent;

    private long albumId;
    /**
     * Final list shared by the pager adapter (through getEntries), the UI handlers and the delete
     * worker thread. Only refreshViewsAfterRemoving changes it after onCreate, and that change is
     * posted to the UI thread.
     */
    private final List<AlbumPhoto> entries = new ArrayList<AlbumPhoto>();

    private static final int MENU_ITEM_ID_DELETE = 1;
    private static final int MENU_ITEM_ID_SHARE = 2;
    private static final int MENU_ITEM_ID_SAVE = 3;

    private PhotoGlanceOverlayView mPhotoGlanceOverlayView;
    private PhotoUserGlancesOverlayView mPhotoUserGlancesOverlayView;

    /**
     * Time the user must stay on one page before the emoticon glance menu is shown.
     */
    private static final long GLANCE_TIMER_MILLISECONDS = 1000;

    private Handler glanceTimerHandler;
    /**
     * Created on the first page selection and reused afterwards, so removeCallbacks can cancel a
     * pending display when the user pages on before the delay ends.
     */
    private Runnable glanceMenuDisplayRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glanceTimerHandler = new Handler();
        glanceMenuDisplayRunnable = null;

        // Action bar overlay feature
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // With the overlay action bar requested above, this lays the window out over the whole
        // screen, so the photo sits under the bar rather than below it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        setContentView(R.layout.activity_photos_fullscreen);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mPhotoGlanceOverlayView = (PhotoGlanceOverlayView) findViewById(R.id.photoGlanceOverlay);
        // Picking an emoticon in the overlay sends a glance for whatever photo is current at that
        // moment.
        mPhotoGlanceOverlayView.SetOnSelectedListener(new PhotoGlanceOverlayView.OnSelectedListener() {

            @Override
            public void glanceEmoticonSelected(String emoticonName) {
                glanceEmoticon(emoticonName);
            }
        });

        mPhotoUserGlancesOverlayView = (PhotoUserGlancesOverlayView) findViewById(R.id.photoUserGlancesOverlay);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras all three stay 0: the first album id, first photo and sorting type 0.
            albumId = extras.getLong("com.midafen.midafen.ALBUM_ID");
            picPosition = extras.getInt("com.midafen.midafen.PIC_POSITION");
            sortingType = extras.getInt("com.midafen.midafen.SORTING_TYPE");
        }
        Log.i("PhotoFullscreenActivity", albumId + "");

        viewPager = (PhotoFullscreenViewPager) findViewById(R.id.viewPager);

        // Margin between images
        viewPager.setPageMargin((int) getResources().getDimension(R.dimen.activity_horizontal_margin));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            viewPager.setPageTransformer(true, new DepthPageTransformer());
        }

        hidingPanel = (LinearLayout) findViewById(R.id.hidingPanel);
        updatedBy = (TextView) findViewById(R.id.updatedByName);
        updatedDate = (TextView) findViewById(R.id.updatedDate);
        updatedByAvatar = (ImageView) findViewById(R.id.avatarImageView);

        // Starts the action bar and the fullscreen flag in step with the caption panel. The
        // adapter gets the same panel and action bar, so they can be toggled together later.
        if (hidingPanel.getVisibility() != View.VISIBLE) {
            getSupportActionBar().hide();
            hideTitle();
        }

        MidaFenApplication app = (MidaFenApplication) getApplication();

        albumManager = app.getAlbumManager();

        // Registers this activity for album updates and returns the album's current contents. The
        // listener callbacks below do nothing, so the list is not refreshed while the screen is
        // open.
        AlbumContents albumContents = albumManager.addAlbumContentsListener(albumId, this);

        getSupportActionBar().setTitle(albumContents.getName());

        entries.clear();

        PhotoFilesManager pfm = PhotoFilesManager.getInstance(this);
        for (AlbumPhoto entry : albumContents.getPhotos()) {
            entries.add(entry);

            AlbumServerPhoto serverPhoto = entry.getServerPhoto();
            if (serverPhoto != null) {
                PhotoFilesManager.PhotoRequest request = new PhotoFilesManager.PhotoRequest(serverPhoto.getId(), serverPhoto.getUrl(),
                                                        pfm.DeviceDisplayPhotoSize,
                                                        PhotoFilesManager.PhotoRequest.NeededStage.ONLY_DOWNLOAD,
                                                        PhotoFilesManager.PhotoRequest.Priority.HIGH);
                // Only downloads the display-size file at high priority. When a file arrives,
                // photoLoadUpdate redraws the matching page if it is on screen.
                pfm.loadPhoto(request, this);
            }
        }

        // An album with no photos closes the screen, as deleting the last photo does: every
        // modulo on entries.size() needs a photo.
        if (entries.isEmpty()) {
            finish();
            return;
        }

        // Determine the current user so we know when we have glanced
        long userId = albumManager.getMidaFenAPI().getAuthData().getUserId();
        // Matches on member id and keeps the last match. If the signed-in user is not a member,
        // mCurrentUser stays null.
        for (AlbumMember member : albumContents.getMembers()) {
            if (member.getUser().getMemberId() == userId) {
                mCurrentUser = member.getUser();
            }
        }

        // picPosition from the intent is read as an index into this list after the reversal and
        // sort, so both steps must stay in this order for the right photo to open.
        Collections.reverse(entries);
        AlbumActivity.sortPhotos((ArrayList<AlbumPhoto>) entries, sortingType);

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager item is a virtual index. With 10 photos, item 253 gives photo 3.
                int scrolledPosition = (position % entries.size());

                // The caption is only refreshed while the panel is visible. The adapter is
                // expected to refresh it when the panel is shown again.
                if (hidingPanel.getVisibility() == View.VISIBLE) {
                    updatePhotoCaption(scrolledPosition);
                }

                Uri imagePath = null;
                AlbumPhoto currentPhoto = entries.get(scrolledPosition);

                if (currentPhoto.getServerPhoto() != null) {
                    PhotoFilesManager pfm = PhotoFilesManager.getInstance(PhotoFullscreenActivity.this);
                    // Points at the cached display-size file: the files directory, the server id,
                    // then the extension. saveCurrentPhoto and onCreateOptionsMenu build the same
                    // path.
                    imagePath = Uri.fromFile(new File(pfm.getPhotoFilesDir() + currentPhoto.getServerPhoto().getId() + pfm.DeviceDisplayPhotoSize.getFullExtension()));
                    UsageAnalytics.track("Photo Viewed", "photo_id", currentPhoto.getServerPhoto().getId());
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);

                // New photo selected, reset any glances
                mPhotoGlanceOverlayView.reset();

                // Cancels the timer started for the previous page, so only the page the user stops
                // on gets the glance menu.
                if (glanceMenuDisplayRunnable != null) {
                    glanceTimerHandler.removeCallbacks(glanceMenuDisplayRunnable);
                } else {
                    glanceMenuDisplayRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mPhotoGlanceOverlayView.display();
                        }
                    };
                }

                glanceTimerHandler.postDelayed(glanceMenuDisplayRunnable, GLANCE_TIMER_MILLISECONDS);

                if (currentPhoto.getServerPhoto() != null) {
                    // Shows other users' glances for a server photo. An uploading photo has none,
                    // so an empty list clears the overlay.
                    mPhotoUserGlancesOverlayView.setGlances(currentPhoto.getServerPhoto().getGlances());
                } else {
                    ArrayList<AlbumPhotoGlance> emptyGlances = new ArrayList<AlbumPhotoGlance>();
                    mPhotoUserGlancesOverlayView.setGlances(emptyGlances);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // Reset the zoom of all pages when dragging starts
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    try {
                        for (int i = 0; i < viewPager.getChildCount(); i++) {
                            PhotoView photoView = (PhotoView)viewPager.getChildAt(i).findViewById(R.id.photoView);
                            photoView.setScale(1.0f, 0, 0, true);
                        }
                    }
                    catch (NullPointerException e) {

                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new adapter is built on every start, so pages released in onStop are created again.
        viewPagerAdapter = new PhotoFullscreenViewPagerAdapter(this, hidingPanel, getSupportActionBar());
        viewPager.setAdapter(viewPagerAdapter);

        // The pager position is a virtual index that is reduced modulo entries.size() everywhere.
        // The start offset entries.size() * LOOPS_COUNT / 2 equals entries.size() * 25, a multiple
        // of the size, so it maps back to picPosition. With 10 photos and picPosition 3, the item is 253,
        // and 253 % 10 = 3.
        viewPager.setCurrentItem(entries.size() * PhotoFullscreenViewPagerAdapter.LOOPS_COUNT / 2 + picPosition);
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            // Frees the photo held by each attached page while the screen is not visible.
            PhotoFullscreenViewPagerAdapter.ReleaseAlbumPhoto(viewPager.getChildAt(i));
        }

        // Saves the list index so the next onStart reopens at the same photo and not at the
        // intent's original position.
        picPosition = viewPager.getCurrentItem() % entries.size();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PhotoFilesManager pfm = PhotoFilesManager.getInstance(this);
        // Stops file-load and album callbacks to this activity once it is destroyed.
        pfm.unregisterPhotoLoadListener(this);
        albumManager.removeAlbumContentsListener(albumId, this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open glance menu and only leaves the screen when the menu is
            // already closed.
            if (mPhotoGlanceOverlayView.isOpen()) {
                mPhotoGlanceOverlayView.close();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public List<AlbumPhoto> getEntries() {
        return entries;
    }

    /**
     * position is a list index, already reduced modulo entries.size(). A photo still uploading has
     * no server data, so the avatar is hidden and the date is replaced with a status text.
     */
    public void updatePhotoCaption(int position) {
        AlbumPhoto albumPhoto = entries.get(position);
        updatedBy.setText(albumPhoto.getAuthorNickname());
        if (albumPhoto.getServerPhoto() != null) {
            updatedByAvatar.setVisibility(View.VISIBLE);

            ImageLoader.getInstance().displayImage(albumPhoto.getServerPhoto().getAuthor().getMemberAvatarUrl(), updatedByAvatar);

            updatedDate.setText(FormatDate(albumPhoto.getServerPhoto().getDateAdded()));
        } else {
            updatedDate.setText("Uploading...");
            updatedByAvatar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Syncs picPosition with the pager so the share intent below targets the photo on screen.
        picPosition = viewPager.getCurrentItem() % entries.size();
        // delete
        final MenuItem deleteItem = menu.add(Menu.NONE, MENU_ITEM_ID_DELETE, Menu.NONE,
                getString(R.string.delete));
        deleteItem.setIcon(R.drawable.ic_trash).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        // share
        final ShareActionProvider actionProvider = new ShareActionProvider(
                this);
        // A null history file name keeps this provider from keeping a share history file.
        actionProvider.setShareHistoryFileName(null);
        final MenuItem shareItem = menu.add(Menu.NONE, MENU_ITEM_ID_SHARE, Menu.NONE,
                getString(R.string.share));

        Uri imagePath = null;
        AlbumPhoto currentPhoto = entries.get(picPosition);

        if (currentPhoto.getServerPhoto() != null) {
            PhotoFilesManager pfm = PhotoFilesManager.getInstance(this);
            imagePath = Uri.fromFile(new File(pfm.getPhotoFilesDir() + currentPhoto.getServerPhoto().getId() + pfm.DeviceDisplayPhotoSize.getFullExtension()));
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
        actionProvider.setShareIntent(shareIntent);

        shareItem.setActionProvider(actionProvider);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setEnabled(true);

        // save
        menu.add(Menu.NONE, MENU_ITEM_ID_SAVE, Menu.NONE, R.string.save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still falls through to the superclass, and its result is returned.
        switch (item.getItemId()) {
            case MENU_ITEM_ID_DELETE:
                // Deleting needs confirmation. Only "yes" calls deleteImage, and both buttons
                // close the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(
                        PhotoFullscreenActivity.this);
                adb.setTitle(getString(R.string.delete_image));
                adb.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_image));
                adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteImage();
                        dialog.cancel();
                    }
                });
                adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                adb.setCancelable(true);
                adb.show();
                break;
            case MENU_ITEM_ID_SAVE:
                saveCurrentPhoto();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the cached display-size file of the current photo into the gallery album "Glance".
     * MediaHelper's boolean result chooses the toast. A photo still uploading has no server id or
     * file, so it is refused before any path is built.
     */
    private void saveCurrentPhoto() {
        int scrolledPosition = viewPager.getCurrentItem() % entries.size();
        AlbumPhoto currentPhoto = entries.get(scrolledPosition);

        AlbumServerPhoto serverPhoto = currentPhoto.getServerPhoto();
        if (serverPhoto == null) {
            Toast.makeText(this, "Error: Photo is still uploading", Toast.LENGTH_LONG).show();
            return;
        }

        PhotoFilesManager pfm = PhotoFilesManager.getInstance(this);
        String photosFileDir = pfm.getPhotoFilesDir();
        String originalPhotoPath = photosFileDir + serverPhoto.getId() + pfm.DeviceDisplayPhotoSize.getFullExtension();

        String glanceAlbumName = "Glance";

        if (MediaHelper.saveImageToAlbum(this, glanceAlbumName, originalPhotoPath)) {
            Toast.makeText(this, "Photo Saved in Gallery", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Error Saving Photo", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the server has accepted a glance, and mirrors it into the local glance list.
     * Each user keeps at most one glance per photo. If the current user already has one at index
     * i, it is replaced at i. Otherwise a new glance is appended. The overlay is only redrawn when
     * the glanced photo is the one shown now.
     */
    private void glanceEmoticonAdded(final String photoId, final String emoticonName) {
        int scrolledPosition = viewPager.getCurrentItem() % entries.size();
        AlbumPhoto currentPhoto = entries.get(scrolledPosition);

        // The glanced photo, which need not be the one shown now: the user may have paged on
        AlbumServerPhoto serverPhoto = null;
        for (AlbumPhoto entry : entries) {
            if (entry.getServerPhoto() != null && entry.getServerPhoto().getId().equals(photoId)) {
                serverPhoto = entry.getServerPhoto();
            }
        }
        // The photo may have left the list, for example by deletion, while the request was
        // running. In that case nothing is updated.
        if (serverPhoto == null) {
            return;
        }
        boolean shown = (serverPhoto == currentPhoto.getServerPhoto());

        // Let's see if the user already glanced this photo

        for (int i = 0; i < serverPhoto.getGlances().size(); i++) {
            AlbumPhotoGlance glance = serverPhoto.getGlances().get(i);
            if (glance.getAuthor().getMemberId() == mCurrentUser.getMemberId()) {
                // Replace the glance
                AlbumPhotoGlance newGlance = new AlbumPhotoGlance(glance.getAuthor(), emoticonName);

                serverPhoto.getGlances().set(i, newGlance);
                if (shown) {
                    mPhotoUserGlancesOverlayView.setGlances(serverPhoto.getGlances());
                }
                return;
            }
        }

        AlbumPhotoGlance newGlance = new AlbumPhotoGlance(mCurrentUser, emoticonName);

        serverPhoto.getGlances().add(newGlance);
        if (shown) {
            mPhotoUserGlancesOverlayView.setGlances(serverPhoto.getGlances());
        }
    }

    /**
     * Background description of one glance request. run makes the API call and onTaskComplete
     * hands the photo id and emoticon back to the owning PhotoFullscreenActivity. The id is fixed
     * when the task is created, not read from the pager on completion.
     */
    public static class GlancePhotoTask implements MidaFenAPITask.TaskDescription<Void> {
        private final MidaFenAPI mMidaFenAPI;
        private final String mPhotoId;
        private final String mEmoticonName;

        public GlancePhotoTask(MidaFenAPI midaFenAPI, String photoId, String emoticonName) {
            mMidaFenAPI = midaFenAPI;
            mPhotoId = photoId;
            mEmoticonName = emoticonName;
        }

        @Override
        public Void run() throws APIException {
            mMidaFenAPI.glancePhoto(mPhotoId, mEmoticonName);
            return null;
        }

        @Override
        public void onTaskComplete(FragmentActivity owningActivity, Void result) {
            // The owning activity must be a PhotoFullscreenActivity. Any other activity fails this
            // cast.
            PhotoFullscreenActivity photoFullscreenActivity = (PhotoFullscreenActivity)owningActivity;

            photoFullscreenActivity.glanceEmoticonAdded(mPhotoId, mEmoticonName);
        }
    }

    private void glanceEmoticon(final String emoticonName) {
        MidaFenAPI midaFenAPI = albumManager.getMidaFenAPI();

        int scrolledPosition = viewPager.getCurrentItem() % entries.size();
        AlbumPhoto currentPhoto = entries.get(scrolledPosition);

        AlbumServerPhoto serverPhoto = currentPhoto.getServerPhoto();

        // A glance needs a server id, so selecting an emoticon on an uploading photo does nothing.
        if (serverPhoto != null) {
            final String photoId = serverPhoto.getId();

            MidaFenAPITask.runTask(this, new GlancePhotoTask(midaFenAPI, photoId, emoticonName));
        }
    }

    /**
     * Shows a progress dialog that the user cannot cancel, then deletes the current photo on a new
     * thread. The photo is read from the pager when the thread runs. If it is still uploading, an
     * explanation dialog is posted instead. An APIException posts a dialog offering cancel or
     * retry, and retry calls deleteImage again with a fresh progress dialog. Every path ends by
     * posting a dismissal of this progress dialog.
     */
    private void deleteImage() {
        final ProgressDialog progressDialog = new ProgressDialog(PhotoFullscreenActivity.this);

        progressDialog.setMessage(getString(R.string.deleting_the_image));
        progressDialog.setCancelable(false);

        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (entries.get(viewPager.getCurrentItem() % entries.size()).getServerPhoto() == null) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(viewPager.getContext());
                    builder.setMessage(viewPager.getContext().getString(R.string.the_photo_is_uploading));
                    builder.setCancelable(true);

                    builder.setNeutralButton(getString(android.R.string.ok),
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                 }
                                             });
                    ((Activity)viewPager.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            builder.show();
                        }
                    });
                } else {
                    try {
                        ArrayList<String> ids = new ArrayList<>(1);
                        int scrolledPosition = viewPager.getCurrentItem() % entries.size();

                        AlbumPhoto currentPhoto = entries.get(scrolledPosition);

                        ids.add(currentPhoto.getServerPhoto().getId());
                        // Deletes one photo on the server, sent as a list of one id. It throws
                        // APIException on failure, which skips the local removal below.
                        albumManager.getMidaFenAPI().deletePhotos(ids);

                        // Passes the list index, not the pager item, so the removal and the new
                        // pager position use the list.
                        refreshViewsAfterRemoving(scrolledPosition);

                    } catch (APIException e) {
                        e.printStackTrace();

                        final AlertDialog.Builder builder = new AlertDialog.Builder(viewPager.getContext());
                        builder.setMessage(e.getLocalizedMessage());
                        builder.setCancelable(false);
                        builder.setNeutralButton(getString(android.R.string.cancel),
                                                 new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which) {
                                                         dialog.dismiss();
                                                     }
                                                 });
                        builder.setPositiveButton(viewPager.getContext().getString(R.string.retry),
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(final DialogInterface dialog, int which) {
                                                          ((Activity)viewPager.getContext()).runOnUiThread(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  ((Activity)viewPager.getContext()).runOnUiThread(new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          deleteImage();
                                                                          dialog.dismiss();
                                                                      }
                                                                  });
                                                              }
                                                          });
                                                      }
                                                  });

                        ((Activity)viewPager.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                builder.create().show();
                            }
                        });

                    }
                }

                ((Activity)viewPager.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

            }
        }).start();
    }

    /**
     * position is the list index of the deleted photo. With one photo left nothing can be shown,
     * so the screen closes. Otherwise the photo is removed, a new adapter is set, and the pager
     * jumps without animation to the photo before it. With 5 photos and position 2, 4 remain and
     * the item becomes 1 + 4 * 25 = 101, which is 101 % 4 = 1. With position 0 the item is 4 * 25
     * - 1 = 99, and 99 % 4 = 3, the last photo.
     */
    private void refreshViewsAfterRemoving(final int position) {
        if (entries.size() > 1) {
            // This runs on the delete worker thread. The list change and the adapter rebuild are
            // posted to the UI thread, which pages and reads the list.
            ((Activity)viewPager.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    entries.remove(position);
                    viewPagerAdapter = new PhotoFullscreenViewPagerAdapter(PhotoFullscreenActivity.this, hidingPanel, getSupportActionBar());
                    viewPager.setAdapter(viewPagerAdapter);
                    // entries.size() is read after the removal, so the offset is a multiple of the
                    // new size.
                    viewPager.setCurrentItem(position - 1 + (entries.size() * PhotoFullscreenViewPagerAdapter.LOOPS_COUNT) / 2, false);
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onAlbumContentsBeginUserRefresh(long albumId) {

    }

    @Override
    public void onAlbumContentsEndUserRefresh(APIException error) {

    }

    @Override
    public void onAlbumContentsUploadsProgressed(long albumId) {

    }

    @Override
    public void onAlbumContentsNewContent(long albumId, AlbumContents albumContents) {
    }

    /**
     * The code treats getTimeStamp() as 1000 times finer than milliseconds and divides before
     * handing it to Calendar. The result is formatted in the default time zone with US digits and
     * separators.
     */
    public static String FormatDate(DateTime d) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(d.getTimeStamp() / 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(calendar.getTime());
    }

    @Override
    public void photoLoadUpdate(final String photoServerId) {
        // Posted to the UI thread because it changes views. The page for the photo is found by its
        // tag, the server id. If that page is not attached, nothing is redrawn.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = viewPager.findViewWithTag(photoServerId);

                if (view != null) {
                    PhotoFullscreenViewPagerAdapter.DisplayAlbumPhoto(view);
                }
            }
        });

    }

    /**
     * Clears FLAG_FULLSCREEN so the status bar returns, and pushes the glance menu down 140 pixels
     * so the action bar does not cover it. hideTitle undoes both.
     */
    public void showTitle() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        mPhotoGlanceOverlayView.setPadding(0,140,0,0);
    }

    public void hideTitle() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        mPhotoGlanceOverlayView.setPadding(0,0,0,0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static float MIN_SCALE = 0.6f;

        public void transformPage(View view, float position) {
            // Only used to cancel the slide for pages on the right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
