/*
 * Shows one album's photos in a sectioned thumbnail grid, with a right-side sliding panel listing
 * the album's members, and lets the user add photos from the gallery or camera, add members from
 * contacts, rename the album and change the sort order. Album data comes from AlbumManager:
 * onStart registers this activity as a contents listener through connectToAlbumManager, and each
 * new snapshot is copied into the shared photos list, reversed and sorted, then pushed with
 * members and last-access time into PhotoThumbnailAdapter before it is notified. Results from
 * child screens arrive in onActivityResult, which connects to the manager if needed and queues
 * uploads or member additions. Renames and member additions run through MidaFenAPITask with static
 * task classes that report back in onTaskComplete. onStop drops both listener registrations and
 * nulls mAlbumManager, so every onStart registers again.
 */
package com.midafen.midafen;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.AlbumBase;
import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumMember;
import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.DateTime;
import com.midafen.shotvibelib.PhoneContact;
import com.midafen.shotvibelib.PhotoUploadRequest;
import com.midafen.shotvibelib.MidaFenAPI;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity representing a single Album. This activity shows all the
 * photos under one album. This activity allows the user to add pictures to the album, start the full screen photoitem activity,
 * and start the add friend to album activity (to share the album). Note that by swipping right one can view the members of the album.
 */
public class AlbumActivity extends SherlockFragmentActivity implements AlbumManager.AlbumContentsListener, PhotoFilesManager.PhotoLoadListener, uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener{

    // Activity result types
    public static final int CAMERA_FROM_MAIN_VIEW_RESULT = 4;

    // Intent key for the starting album id
    public static final String ALBUM_ID = "com.midafen.midafen.ALBUM_ID";
    // Intent key for is coming from Main view
    public static final String FROM_MAIN_VIEW = "com.midafen.midafen.FROM_MAIN_VIEW";
    // Intent key for the starting pic position
    public static final String PIC_POSITION = "com.midafen.midafen.PIC_POSITION";
    // Intent key for the sorting type
    public static final String SORTING_TYPE = "com.midafen.midafen.SORTING_TYPE";

    /**
     * Hold the sorting type.
     */
    public int currentSortingType = SORTING_TYPE_FEED;
    /**
     * Sort codes used by sortPhotos and PhotoThumbnailAdapter, and sent to PhotoFullscreenActivity
     * through the SORTING_TYPE extra. Only FEED, TIME_ADDED and CONTACT are reachable from the
     * options menu.
     */
    public static final int SORTING_TYPE_FEED = 0;
    public static final int SORTING_TYPE_TIME_ADDED = 1;
    public static final int SORTING_TYPE_CONTACT = 2;
    public static final int SORTING_TYPE_LOCATION = 3;

    // Logging
    private static final Logger LOG = LoggerFactory.getLogger(AlbumActivity.class.getSimpleName());

    // Menu items indexes
    private static final int MENU_ITEM_ID_RIGHT_MENU = 1;
    /**
     * Ids for the options menu entries, dispatched in onOptionsItemSelected. They must stay
     * distinct from each other, and from android.R.id.home, for the switch there to route
     * correctly.
     */
    private static final int MENU_ITEM_ID_SORT_BY_FEED = 2;
    private static final int MENU_ITEM_ID_SORT_BY_TIME_ADDED = 3;
    private static final int MENU_ITEM_ID_SORT_BY_CONTACT = 4;
    private static final int MENU_ITEM_ID_ALBUM_CHANGE_NAME = 5;

    /**
     * Right-side panel holding the members list and the add-friends button. onKeyUp also checks it
     * so that Back closes the panel before leaving the activity.
     */
    private SlidingMenu slidingMenu;

    /**
     * Album shown here, read from the ALBUM_ID extra in onCreate. It is 0 when the extra is absent
     * and is also used as the key for listener registration and analytics.
     */
    private long id;
    /**
     * Latest album snapshot, null until cached or fresh contents arrive. Tooltip and rename code
     * check it for null before reading the name or calling albumCreatedByUser.
     */
    private AlbumContents albumContents;
    private StickyGridHeadersGridView gridView;
    private RelativeLayout noPhotosMessage;
    private AlbumManagementLinearLayout albumManagementLayout;
    private AlbumMembersListArrayAdapter albumMembersAdapter;
    private PhotoThumbnailAdapter photoThumbnailAdapter;
    /**
     * Passed to PhotoThumbnailAdapter's constructor and afterwards only cleared, refilled and
     * sorted in place, never reassigned. Any reorder must therefore be followed by reloadSections
     * and notifyDataSetChanged on the adapter.
     */
    private final ArrayList<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
    private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Newest photo date-added time treated as seen; null means none seen yet. It is loaded from
     * album contents and moved forward by clearNewPhotoBadges.
     */
    private DateTime lastAccess = null;

    /**
     * Non-null only between connectToAlbumManager and onStop. connectToAlbumManager uses null to
     * mean the listener is not registered yet.
     */
    private AlbumManager mAlbumManager = null;

    // Activity result constant
    private static final int ADD_PHOTOS_RESULT = 1;
    /**
     * Request codes for startActivityForResult. Together with CAMERA_FROM_MAIN_VIEW_RESULT (4)
     * they form the set 1 to 5 that onActivityResult switches on, so each value must stay unique.
     */
    public static final int CAMERA_RESULT = 2;
    private static final int ADD_MEMBERS_RESULT = 3;
    public static final int GALLERY_FROM_MAIN_VIEW_RESULT = 5;

    /**
     * Builds the screen. It reads the album id, may launch the camera or gallery at once,
     * configures the action bar and the members panel, and wires the grid to the still-empty
     * photos list. No album data is loaded here; that happens in onStart.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album);

        Intent intent = getIntent();

        id = intent.getLongExtra(ALBUM_ID, 0); //TODO - HANDLE DEFAULT
        albumContents = null;

        // Start camera or gallery if needed (was called from MainView)
        int fromMainView = intent.getIntExtra(FROM_MAIN_VIEW, -1);
        // The savedInstanceState check keeps a recreated activity, for example after rotation,
        // from relaunching the camera or gallery, because the original intent extras are still
        // present. -1 means the FROM_MAIN_VIEW extra was absent.
        if (fromMainView != -1 && savedInstanceState == null) {
            switch (fromMainView) {
            case CAMERA_FROM_MAIN_VIEW_RESULT:
                // The hideTopBar extra decides whether the album id is forwarded to the camera
                // chooser. Both branches return under CAMERA_FROM_MAIN_VIEW_RESULT, whose handler
                // falls back to this.id when no albumId comes back.
                if (intent.getBooleanExtra("hideTopBar",false) != false){
                    Intent cameraIntent = new Intent(AlbumActivity.this, CameraImageChooserActivity.class);
                    cameraIntent.putExtra("album_id", id);
                    startActivityForResult(cameraIntent, CAMERA_FROM_MAIN_VIEW_RESULT);
                }
                else {
                    Intent cameraIntent = new Intent(AlbumActivity.this, CameraImageChooserActivity.class);
                    startActivityForResult(cameraIntent, CAMERA_FROM_MAIN_VIEW_RESULT);
                }

                break;
            // Returns under GALLERY_FROM_MAIN_VIEW_RESULT, where any result other than OK finishes
            // this activity.
            case GALLERY_FROM_MAIN_VIEW_RESULT:
                Intent addPhotosIntent = new Intent(AlbumActivity.this, GalleryAlbumActivity.class);
                startActivityForResult(addPhotosIntent, GALLERY_FROM_MAIN_VIEW_RESULT);
                break;
            default:
                break;
            }
        }
        Log.d("AlbumActivity", Long.toString(id));


        // Show actionbar buttons
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up arrow without a home icon. Pressing it arrives as android.R.id.home in
        // onOptionsItemSelected, which simply finishes.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon (null);

        // Set SlidingMenu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow_right);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

        slidingMenu.setMenu(R.layout.album_members);

        noPhotosMessage = (RelativeLayout) findViewById(R.id.noPhotosMessage);

        // Opening the panel counts as seeing the members tooltip and may then reveal the
        // add-friends tooltip for the album's creator. The albumContents null check keeps
        // albumCreatedByUser from running before any data has arrived.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                UsageAnalytics.track("Members Panel Opened", "album_id", Long.toString(id));

                // Touched menu so dismiss introTooltip (albums created by user)
                hideMembersButtonIntroTooltip();

                // if user is an owner check if he/she needs to view the add friends tooltip
                if (albumContents != null && albumCreatedByUser() && !IntroTooltipsManager.userViewedAddFriendsButtonTooltip(AlbumActivity.this)) {
                    View addFriendsButtonTooltip = findViewById(R.id.addFriendsButtonTooltip);
                    addFriendsButtonTooltip.setVisibility(View.VISIBLE);
                }
            }
        });

        // For albums the user did not create, closing the panel leads on to the gallery tooltip.
        // This happens only when the members tooltip is already hidden, so at most one tooltip is
        // shown at a time.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                // only check for gallery tooltip if album not created by user and they haven't seen the members menu
                if (albumContents != null && !albumCreatedByUser() && findViewById(R.id.membersButtonTooltip).getVisibility() != View.VISIBLE) {
                    if (!IntroTooltipsManager.userViewedGalleryTooltip(AlbumActivity.this)) {
                        View galleryButtonTooltip = findViewById(R.id.galleryButtonTooltip);
                        galleryButtonTooltip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });



        // Places the members panel on the right edge. getMenu returns the album_members layout set
        // just above, and the list and button are looked up inside it.
        slidingMenu.setMode(SlidingMenu.RIGHT);
        View albumMembersView = slidingMenu.getMenu();

        // Get and set members list
        ListView albumMembersListView = (ListView) albumMembersView.findViewById(R.id.albumMembersListView);
        // Starts empty. connectToAlbumManager and onAlbumContentsNewContent clear it and refill it
        // with the album's members.
        albumMembersAdapter = new AlbumMembersListArrayAdapter(this, id);
        albumMembersListView.setAdapter(albumMembersAdapter);
        // Get and set friends button in sliding menu
        RelativeLayout addFriendsButton = (RelativeLayout) albumMembersView.findViewById(R.id.addFriendsButton);
        // Opens contact picking under ADD_MEMBERS_RESULT. The chosen contacts come back to
        // onActivityResult and are added on the server from there.
        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageAnalytics.track("Add Friends Button Pressed", "album_id", Long.toString(id));
                UsageAnalytics.track("Add Friends Screen Viewed", "album_id", Long.toString(id));

                // since user viewed tooltip dismiss it (can be visible only if album was created by user)
                View addFriendsButtonTooltip = findViewById(R.id.addFriendsButtonTooltip);
                // The tooltip is recorded as viewed only when it was actually on screen.
                if (addFriendsButtonTooltip.getVisibility() == View.VISIBLE) {
                    IntroTooltipsManager.setUserViewedAddFriendsButtonTooltip(AlbumActivity.this);
                    addFriendsButtonTooltip.setVisibility(View.GONE);
                }

                Intent intent = new Intent(AlbumActivity.this, FriendsActivity.class);
                startActivityForResult(intent, ADD_MEMBERS_RESULT);
            }
        });

        // Get and set photos grid view
        gridView = (StickyGridHeadersGridView) findViewById(R.id.gridview);

        // The photos list is still empty here, so this sort only fixes the starting mode. Real
        // ordering happens when contents arrive.
        currentSortingType = SORTING_TYPE_FEED;
        sortPhotos(photos, currentSortingType);

        // Built over the shared photos list in feed mode. Its sort mode, sections, members, last
        // access and overlay tag are updated later by the sort menu and the content callbacks.
        photoThumbnailAdapter = new PhotoThumbnailAdapter(this, PhotoFilesManager.getInstance(this), this, SORTING_TYPE_FEED, photos);

        gridView.setAdapter(photoThumbnailAdapter);

        // Pull to refresh (Pull down to force check for album updates)
        mPullToRefreshAttacher = uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher.get(this);
        // Pulling down on the grid calls onRefreshStarted. The indicator is then driven by
        // onAlbumContentsBeginUserRefresh and onAlbumContentsEndUserRefresh.
        mPullToRefreshAttacher.addRefreshableView(gridView, this);


        // gridview click feature
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // Opening any photo marks every loaded photo as seen by moving lastAccess forward.
                // Passing false leaves the adapter's badges as they are.
                clearNewPhotoBadges(false);

                // start full screen activity with selected position
                Intent intent = new Intent(AlbumActivity.this, PhotoFullscreenActivity.class);
                // The position is an index into the grid as currently sorted, so the sort type is
                // sent with it. The position only points to the same photo if the receiver orders
                // the album the same way.
                intent.putExtra(ALBUM_ID, id);
                intent.putExtra(PIC_POSITION, position);
                intent.putExtra(SORTING_TYPE, currentSortingType);

                startActivity(intent);

            }
        });
    }

    // Creates the context menu, which contain the choices friends and album name

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Builds one overflow submenu, holding rename and the three sort choices, plus a friends
        // button that opens the members panel. Both are always shown in the action bar.
        SubMenu subMenuSettings = menu.addSubMenu( getString(R.string.menu));

        // create the Change Album Name menu item
        subMenuSettings.add(0, MENU_ITEM_ID_ALBUM_CHANGE_NAME, 0, R.string.change_album_name);
        subMenuSettings.add(0, MENU_ITEM_ID_SORT_BY_FEED, 0, " " + getString(R.string.feed));
        subMenuSettings.add(0, MENU_ITEM_ID_SORT_BY_TIME_ADDED, 0, " " + getString(R.string.time_added));
        subMenuSettings.add(0, MENU_ITEM_ID_SORT_BY_CONTACT, 0, getString(R.string.contact));

        MenuItem subMenuSettingsItem = subMenuSettings.getItem();
        subMenuSettingsItem.setIcon(R.drawable.ic_three_dots);
        subMenuSettingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem friendsItem = menu.add(0, MENU_ITEM_ID_RIGHT_MENU, 0, getString(R.string.friends));
        friendsItem.setIcon(R.drawable.ic_right_menu);
        friendsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        return true;


    }

    /**
     * Hides the members tooltip if it is showing and records it as seen under the creator or
     * shared variant, matching the choice made in showIntroTooltips. albumCreatedByUser is reached
     * only while the tooltip is visible, and showIntroTooltips shows it only after albumContents
     * is set.
     */
    private void hideMembersButtonIntroTooltip() {
        View membersButtonTooltip = findViewById(R.id.membersButtonTooltip);
        if (membersButtonTooltip.getVisibility() == View.VISIBLE) {
            membersButtonTooltip.setVisibility(View.GONE);

            // album created by user so set that viewed created menu tooltip
            if (albumCreatedByUser()){
                IntroTooltipsManager.setUserViewedCreatedMembersButtonTooltip(this);
            }
            else {
                IntroTooltipsManager.setUserViewedSharedMembersButtonTooltip(this);
            }
        }
    }

    // Listener for clicks on the context menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_ITEM_ID_RIGHT_MENU:

                // Opening the panel from the action bar also counts as seeing the members tooltip.
                hideMembersButtonIntroTooltip();
                // Sets handling to the sliding menu
                slidingMenu.showSecondaryMenu(true);
                return true;
            // currentSortingType is read again when a photo is opened and whenever new contents
            // arrive, so later refreshes keep the order chosen here.
            case MENU_ITEM_ID_SORT_BY_FEED:
                currentSortingType = SORTING_TYPE_FEED;
                // The sort type is set before the sort, and sections are rebuilt before the
                // notify.
                photoThumbnailAdapter.setSortingType(currentSortingType);
                AlbumActivity.sortPhotos(photos, currentSortingType);
                photoThumbnailAdapter.reloadSections();
                photoThumbnailAdapter.notifyDataSetChanged();
                return true;
            case MENU_ITEM_ID_SORT_BY_TIME_ADDED:
                currentSortingType = SORTING_TYPE_TIME_ADDED;
                photoThumbnailAdapter.setSortingType(currentSortingType);
                AlbumActivity.sortPhotos(photos, currentSortingType);
                photoThumbnailAdapter.reloadSections();
                photoThumbnailAdapter.notifyDataSetChanged();
                return true;
            case MENU_ITEM_ID_SORT_BY_CONTACT:
                // Contact mode groups photos by author member id and keeps each author's photos
                // newest first; see the two-pass sort in sortPhotos.
                currentSortingType = SORTING_TYPE_CONTACT;
                photoThumbnailAdapter.setSortingType(currentSortingType);
                AlbumActivity.sortPhotos(photos, currentSortingType);
                photoThumbnailAdapter.reloadSections();
                photoThumbnailAdapter.notifyDataSetChanged();
                return true;
            // Shows the rename dialog only if album contents are loaded.
            case MENU_ITEM_ID_ALBUM_CHANGE_NAME:
                userChangeAlbumName();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    // Handles the results from album activities (add pics & add member)

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // connectToAlbumManager returns at once when already connected. Calling it first in most
        // branches makes sure mAlbumManager is set before uploadPhotos or albumAddMembers uses it.
        switch (requestCode) {
        case ADD_PHOTOS_RESULT: {
            if (resultCode == RESULT_OK) {
                connectToAlbumManager(this.id);

                // Each chosen image location becomes a GalleryPhotoUploadRequest, and all of them
                // upload to this album in a single call. An empty array skips the upload.
                String[] imageLocations = data.getStringArrayExtra("selected_images");
                if (imageLocations.length > 0) {
                    ArrayList<PhotoUploadRequest> photoUploadRequests = new ArrayList<PhotoUploadRequest>();
                    for (String imageLocation : imageLocations) {
                        photoUploadRequests.add(new GalleryPhotoUploadRequest(imageLocation));
                    }
                    mAlbumManager.uploadPhotos(this.id, photoUploadRequests);
                }
            }
            break;
        }
        case CAMERA_RESULT: {
            if (resultCode == RESULT_OK) {
                connectToAlbumManager(this.id);
                // Camera uploads go to the albumId extra returned by the chooser, not to this.id,
                // and wrap each location as a TmpFilePhotoUploadRequest. The default when the
                // extra is absent is -1.
                long albumId = data.getLongExtra("albumId",-1);

                String[] imageLocations = data.getStringArrayExtra("selected_images");
                if (imageLocations.length > 0) {
                    ArrayList<PhotoUploadRequest> photoUploadRequests = new ArrayList<PhotoUploadRequest>();
                    for (String imageLocation : imageLocations) {
                        photoUploadRequests.add(new TmpFilePhotoUploadRequest(imageLocation));
                    }
                    mAlbumManager.uploadPhotos(albumId, photoUploadRequests);
                }
            }
            break;
        }
        case ADD_MEMBERS_RESULT: {
            if (resultCode == RESULT_OK) {

                connectToAlbumManager(this.id);

                // The contacts are handed over through an application container
                MidaFenApplication app = (MidaFenApplication) getApplication();
                // The cast assumes the friends screen stored an ArrayList of PhoneContact under
                // this container. The list size goes into the analytics event below.
                MidaFenApplication.Container container = data.getParcelableExtra("phone_contacts");
                ArrayList<PhoneContact> phoneContacts = (ArrayList<PhoneContact>) app.retrieveContainer(container);

                JSONObject eventProperties = new JSONObject();
                try {
                    eventProperties.put("album_id", Long.toString(id));
                    eventProperties.put("num_contacts", phoneContacts.size());
                } catch (JSONException e) {
                    // JSONObject.put only throws for a null name or a non-finite number, which a
                    // string and an int size cannot be, so a failure here is treated as
                    // unrecoverable.
                    throw new RuntimeException(e);
                }
                UsageAnalytics.track("Add Friends Screen Done", eventProperties);

                // Each contact becomes a request holding the full name and phone number. Country
                // codes are supplied later, in albumAddMembers. The list is final so the runnable
                // below can capture it.
                final ArrayList<MidaFenAPI.MemberAddRequest> memberAddRequests = new ArrayList<MidaFenAPI.MemberAddRequest>();
                for (PhoneContact p : phoneContacts) {
                    memberAddRequests.add(new MidaFenAPI.MemberAddRequest(p.getFullName(), p.getPhoneNumber()));
                }
                // Post this operation to the message queue instead of running it right away
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        albumAddMembers(memberAddRequests);
                    }
                });

            } else if (resultCode == RESULT_CANCELED) {
                UsageAnalytics.track("Add Friends Screen Canceled", "album_id", Long.toString(id));
            }
            break;
        }
        // Handles camera launches made straight from the main view. Any result other than OK
        // finishes this activity instead of leaving the album open.
        case CAMERA_FROM_MAIN_VIEW_RESULT: {
            if (resultCode == RESULT_OK) {
                // Get the Photo Upload Request

                String[] imageLocations = data.getStringArrayExtra("selected_images");
                // Get the album Id
                long albumId = data.getLongExtra("albumId", this.id);
                LOG.debug("albumId: " + albumId);
                // Uploads through the application's album manager directly, because the target
                // album may differ from the one this activity shows.
                if (imageLocations.length > 0) {
                    ArrayList<PhotoUploadRequest> photoUploadRequests = new ArrayList<PhotoUploadRequest>();
                    for (String imageLocation : imageLocations) {
                        photoUploadRequests.add(new TmpFilePhotoUploadRequest(imageLocation));
                    }
                    // Upload the photo
                    MidaFenApplication app = (MidaFenApplication) getApplication();
                    app.getAlbumManager().uploadPhotos(albumId, photoUploadRequests);

                    // if album changed, start activity for the resulting album
                    if (albumId != this.id) {
                        Intent intent = new Intent(AlbumActivity.this, AlbumActivity.class);
                        intent.putExtra(ALBUM_ID, albumId);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        connectToAlbumManager(albumId);
                    }
                }
            } else {
                finish();
            }
            break;

        }
        // Same upload path as ADD_PHOTOS_RESULT, except that a cancel finishes the activity, as
        // for the camera launch from the main view.
        case GALLERY_FROM_MAIN_VIEW_RESULT:
            if (resultCode == RESULT_OK) {
                connectToAlbumManager(this.id);

                String[] imageLocations = data.getStringArrayExtra("selected_images");
                if (imageLocations.length > 0) {
                    ArrayList<PhotoUploadRequest> photoUploadRequests = new ArrayList<PhotoUploadRequest>();
                    for (String imageLocation : imageLocations) {
                        photoUploadRequests.add(new GalleryPhotoUploadRequest(imageLocation));
                    }
                    mAlbumManager.uploadPhotos(this.id, photoUploadRequests);
                }
            } else {
                finish();
            }

            break;
        }
    }

    /**
     * Shows a dialog for the user to enter a new album name.
     */
    private void userChangeAlbumName() {
        UsageAnalytics.track("Change Album Name Pressed", "album_id", Long.toString(this.id));

        // Before contents load, the press is only tracked. The dialog needs the current name to
        // prefill its field.
        if (this.albumContents != null) {
            AlbumChangeNameDialogFragment dialog = new AlbumChangeNameDialogFragment();
            dialog.setInitialAlbumName(this.albumContents.getName());
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Called from the dialog when the user confirms a new album name.
     * @param newAlbumName
     */
    private void setAlbumName(String newAlbumName) {
        // Hands the rename to MidaFenAPITask. run performs the API call, and onTaskComplete gets
        // the result together with the owning activity. mAlbumManager must be connected, because
        // its API object is read here.
        UsageAnalytics.track("Change Album Name Initiated", "album_id", Long.toString(this.id));
        MidaFenAPITask.runTask(this, new SetAlbumNameTask(mAlbumManager, this.mAlbumManager.getMidaFenAPI(), this.id, newAlbumName));
    }

    /**
     * Static, so it holds no implicit reference to the activity. The activity is supplied again as
     * owningActivity when the result is delivered.
     */
    private static class SetAlbumNameTask implements MidaFenAPITask.TaskDescription<Boolean> {

        private final AlbumManager mAlbumManager;
        private final MidaFenAPI mMidaFenAPI;
        private final long mAlbumId;
        private final String mNewAlbumName;

        public SetAlbumNameTask(AlbumManager albumManager, MidaFenAPI api, long albumId, String newAlbumName) {
            mAlbumManager = albumManager;
            mMidaFenAPI = api;
            mAlbumId = albumId;
            mNewAlbumName = newAlbumName;
        }

        @Override
        public Boolean run() throws APIException {
            // The boolean reports whether the server accepted the new name. A false result leads
            // to the dialog saying the user did not create the album.
            boolean success = mMidaFenAPI.albumChangeName(mAlbumId, mNewAlbumName);
            return success;
        }

        @Override
        public void onTaskComplete(FragmentActivity owningActivity, Boolean result) {
            // After a successful rename, the new name arrives through onAlbumContentsNewContent,
            // which updates the title.
            if (result) {
                // Force a refresh of the album contents to initiate a UI update
                mAlbumManager.refreshAlbumContents(mAlbumId, true);
            }
            // The cast assumes the task was started from an AlbumActivity, as setAlbumName does.
            AlbumActivity albumActivity = (AlbumActivity) owningActivity;
            albumActivity.setAlbumNameComplete(result);
        }

    }

    /**
     * Public, static and without constructor arguments, so the fragment manager can recreate it.
     * The initial name lives only in a field and is not saved, so it is null after recreation.
     */
    public static class AlbumChangeNameDialogFragment extends DialogFragment {
        /**
         * One generated id shared by every instance. With a fixed id, the EditText's typed text
         * can be saved and restored with the dialog's view state.
         */
        private static int inputId = ViewIdGenerator.generateViewId();

        private String initialAlbumName = null;

        public void setInitialAlbumName(String initialAlbumName) {
            // The argument must not be null. String.trim removes only characters up to U+0020, so
            // leading zero width spaces counted by getAlbumOrg stay in the prefilled name.
            this.initialAlbumName = initialAlbumName.trim();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.new_album_name);

            final EditText input = new EditText(getActivity());
            input.setId(inputId);
            // Prefills only on first creation. After recreation the field is null and the text
            // comes from the restored view state. append leaves the cursor at the end of the name.
            if (savedInstanceState == null && this.initialAlbumName != null) {
                input.append(this.initialAlbumName);
            }
            builder.setView(input);

            // The activity is looked up when OK is pressed rather than captured earlier, so after
            // a configuration change the current instance receives the name.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlbumActivity albumActivity = (AlbumActivity)AlbumChangeNameDialogFragment.this.getActivity();
                    albumActivity.setAlbumName(input.getText().toString());
                }

            });
            // Cancel only dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }

            });
            // Created before the watcher is added so the watcher can reach this dialog's positive
            // button.
            final AlertDialog dialog = builder.create();

            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // OK is disabled while the field is empty. The check runs only on edits, so a
                    // dialog opened with an empty prefill starts with OK enabled, and a name made
                    // only of spaces also enables it.
                    boolean enable = s.length() > 0;
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(enable);
                }

            });

            // Keeps the soft keyboard visible as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return dialog;
        }

    }

    /**
     * Shown by setAlbumNameComplete for every failed rename. The message always gives not being
     * the creator as the reason.
     */
    public static class AlbumChangeNameFailedDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Can't Change Album Name");
            builder.setMessage("This album was not created by you");
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }
    }

    /**
     * Nothing is shown on success, because the refresh started in onTaskComplete updates the
     * title.
     */
    private void setAlbumNameComplete(boolean success) {
        if (!success) {
            AlbumChangeNameFailedDialogFragment dialog = new AlbumChangeNameFailedDialogFragment();
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Adds members to the album.
     * @param memberAddRequests List of members to add to the album
     */
    private void albumAddMembers(List<MidaFenAPI.MemberAddRequest> memberAddRequests) {
        // Since the Contact objects don't include the country code
        // we need a user provided one to default to.
        String defaultCountry = UserSettings.getDefaultCountryCode(this);

        // Called from the runnable posted after ADD_MEMBERS_RESULT, which has already connected
        // mAlbumManager.
        MidaFenAPITask.runTask(this, new AlbumAddMembersTask(mAlbumManager, this.mAlbumManager.getMidaFenAPI(), id,
                memberAddRequests, defaultCountry));
    }

    /**
     * Task for adding members to the album on a non blocking thread
     */
    private static class AlbumAddMembersTask implements MidaFenAPITask.TaskDescription<com.midafen.shotvibelib.ArrayList<MidaFenAPI.MemberAddFailure>> {
        private final AlbumManager mAlbumManager;
        private final MidaFenAPI mMidaFenAPI;
        private final long mAlbumId;
        private final List<MidaFenAPI.MemberAddRequest> mMemberAddRequests;
        private final String mDefaultCountry;

        public AlbumAddMembersTask(AlbumManager albumManager, MidaFenAPI api, long albumId,
                                   List<MidaFenAPI.MemberAddRequest> memberAddRequests, String defaultCountry) {
            mAlbumManager = albumManager;
            mMidaFenAPI = api;
            mAlbumId = albumId;
            mMemberAddRequests = memberAddRequests;
            mDefaultCountry = defaultCountry;
        }

        @Override
        public com.midafen.shotvibelib.ArrayList<MidaFenAPI.MemberAddFailure> run() throws APIException {
            // Returns the requests the server could not add. onTaskComplete treats a null result
            // and an empty list alike, as no failures.
            return mMidaFenAPI.albumAddMembers(mAlbumId, mMemberAddRequests, mDefaultCountry);
        }

        @Override
        public void onTaskComplete(FragmentActivity owningActivity, com.midafen.shotvibelib.ArrayList<MidaFenAPI.MemberAddFailure> result) {
            // Force a refresh of the album contents to initiate a UI update
            mAlbumManager.refreshAlbumContents(mAlbumId, true);

            // Shows one short toast per failed request, with its phone number, so several failures
            // give several toasts.
            if (result != null && result.size() > 0) {
                for (MidaFenAPI.MemberAddFailure failure : result) {
                    String failedPhoneNumber = failure.getMemberAddRequest().getPhoneNumber();
                    Toast.makeText(owningActivity, "Error adding: " + failedPhoneNumber, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Updates the album information in the slide out menu with the provided album
     * Not currently used.
     * @param album The album to update member from
     */
    public void fillAlbumManagementList(AlbumContents album){

        // Rebuilds the panel only for albums with at least one member, because the creator line
        // reads the first member. The activity entries are fixed literal strings, not album data.
        if (album.getMembers().size() > 0) {

            albumManagementLayout.clear();

            albumManagementLayout.addHeader("Album Activity", R.drawable.ic_album_activity, AlbumManagementLinearLayout.HEADER_TYPE_ACTIVITY);

            //generate activity entries
            albumManagementLayout.addAlbumActivity("Alice Joined", R.drawable.ic_launcher);
            albumManagementLayout.addAlbumActivity("Bob Added 3 Pics", R.drawable.ic_launcher);
            albumManagementLayout.addAlbumActivity("Carol Added 1 Video", R.drawable.ic_launcher);
            albumManagementLayout.addAlbumActivity("Dave Deleted 1 Pic", R.drawable.ic_launcher);
            albumManagementLayout.addAlbumActivity("Dave Deleted 1 Pic", R.drawable.ic_launcher);
            albumManagementLayout.addAlbumActivity("Carol Added 1 Video", R.drawable.ic_launcher);
            albumManagementLayout.addAlbumActivity("Alice Joined", R.drawable.ic_launcher);

            albumManagementLayout.addHeader("Album Info", R.drawable.ic_album_info, AlbumManagementLinearLayout.HEADER_TYPE_INFO);

            //generate info entries
            albumManagementLayout.addAlbumInfo("Name: " + album.getName());
            albumManagementLayout.addAlbumInfo("Date Created: TODO");
            albumManagementLayout.addAlbumInfo("Date Updated: TODO");
            // Treats the first member in the list as the album's creator.
            albumManagementLayout.addAlbumInfo("Created By: " + album.getMembers().get(0).getUser().getMemberNickname());
            albumManagementLayout.addAlbumInfo("Total Members: " + album.getMembers().size());
            albumManagementLayout.addAlbumInfo("Total Pictures: " + album.getPhotos().size());
            albumManagementLayout.addAlbumInfo("Share Total Album");
            albumManagementLayout.addAlbumInfo("Album Notification Settings");
            albumManagementLayout.addAlbumInfo("Leave This Album");

        }
    }

    /**
     * Opening the gallery counts as seeing the gallery tooltip. The chosen images come back under
     * ADD_PHOTOS_RESULT and upload into this album.
     */
    public void cameraRoll(View view) {
        UsageAnalytics.track("Add Photo from Gallery Pressed", "album_id", Long.toString(id));

        // hide gallery tooltip (if showing, i.e. user clicked the gallery button for the first time)
        View galleryButtonTooltip = findViewById(R.id.galleryButtonTooltip);
        if (galleryButtonTooltip.getVisibility() == View.VISIBLE) {
            IntroTooltipsManager.setUserViewedGalleryTooltip(this);
            galleryButtonTooltip.setVisibility(View.GONE);
        }

        Intent addPhotosIntent = new Intent(AlbumActivity.this, GalleryAlbumActivity.class);
        startActivityForResult(addPhotosIntent, ADD_PHOTOS_RESULT);

    }

    /**
     * Passes this album's id to the chooser. The result arrives under CAMERA_RESULT, where the
     * upload targets the albumId the chooser returns.
     */
    public void cameraClick(View view) {
        UsageAnalytics.track("Add Photo from Camera Pressed", "album_id", Long.toString(id));

        Intent cameraIntent = new Intent(AlbumActivity.this, CameraImageChooserActivity.class);
        cameraIntent.putExtra("album_id", id);
        startActivityForResult(cameraIntent, CAMERA_RESULT);
    }

    /**
     * Registers this activity with the album manager (if not yet connected) and shows
     * the cached album contents, if there are any.
     * @param albumId The album to listen to
     */
    private void connectToAlbumManager(long albumId) {
        // The null check means only the first call after creation or after onStop registers. The
        // manager returns its cached contents, which may be null; in that case nothing is shown,
        // no refresh is requested here, and the screen fills in when a listener callback delivers
        // contents.
        if (mAlbumManager == null) {
            MidaFenApplication app = (MidaFenApplication) getApplication();
            mAlbumManager = app.getAlbumManager();
            AlbumContents cachedAlbumContents = mAlbumManager.addAlbumContentsListener(albumId, this);
            albumContents = cachedAlbumContents;
            if (cachedAlbumContents != null) {
                updateActivityTitle(cachedAlbumContents);
                toggleNoPhotosMessage(cachedAlbumContents.getPhotos().size());

                this.lastAccess = cachedAlbumContents.getLastAccess();

                // Mirrors onAlbumContentsNewContent: refill in place, reverse, then sort. Because
                // Collections.sort is stable, the reverse decides ties. Example: manager order [A,
                // B] with equal dates becomes [B, A] and stays that way.
                photos.clear();
                photos.addAll(cachedAlbumContents.getPhotos());
                Collections.reverse(photos);
                sortPhotos(photos, currentSortingType);

                photoThumbnailAdapter.setMembers(cachedAlbumContents.getMembers());
                photoThumbnailAdapter.setLastAccess(this.lastAccess);
                photoThumbnailAdapter.setShowOrgNewOverlay(getAlbumOrg(cachedAlbumContents));
                photoThumbnailAdapter.reloadSections();

                photoThumbnailAdapter.notifyDataSetChanged();

                albumMembersAdapter.clear();
                for (AlbumMember member : cachedAlbumContents.getMembers()) {
                    albumMembersAdapter.add(member);
                }

                // Passes false for this refresh. Refreshes started by a user action
                // (pull-to-refresh, rename, adding members) pass true.
                mAlbumManager.refreshAlbumContents(albumId, false);
            }
        }
    }

    /**
     * Shows any tooltips that the user may not have seen. Make certain they only see one
     * tooltip at a time.
     */
    private void showIntroTooltips() {
        // Creators see the members tooltip with the creator text, then the add-friends tooltip.
        // Others see the members tooltip without new text, then the gallery tooltip. Each chain
        // stops at the first unseen tooltip, so only one is shown.
        if (albumCreatedByUser()) {
            if (!IntroTooltipsManager.userViewedCreatedMembersButtonTooltip(this)) {
                View membersButtonTooltip = findViewById(R.id.membersButtonTooltip);
                membersButtonTooltip.setVisibility(View.VISIBLE);
                TextView membersButtonTooltipTextView = (TextView) findViewById(R.id.membersButtonTooltipTextView);
                membersButtonTooltipTextView.setText(getString(R.string.members_created_button_tooltip));
            } else if (!IntroTooltipsManager.userViewedAddFriendsButtonTooltip(this)) {
                View addFriendsButtonTooltip = findViewById(R.id.addFriendsButtonTooltip);
                addFriendsButtonTooltip.setVisibility(View.VISIBLE);
            }
        } else {
            if(!IntroTooltipsManager.userViewedSharedMembersButtonTooltip(this)) {
                View membersButtonTooltip = findViewById(R.id.membersButtonTooltip);
                membersButtonTooltip.setVisibility(View.VISIBLE);
            }
            else if(!IntroTooltipsManager.userViewedGalleryTooltip(this)) {
                View galleryButtonTooltip = findViewById(R.id.galleryButtonTooltip);
                galleryButtonTooltip.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregistering in onStop. Tooltips need albumContents for the creator
        // check, so they appear at start only when cached contents were found.
        connectToAlbumManager(id);

        if (this.albumContents != null) {
            showIntroTooltips();
        }

        UsageAnalytics.track("Album Viewed", "album_id", Long.toString(id));
    }

    /**
     * Check to see if the current logged in user is the owner of the album
     * @return True if owner, False otherwise
     */
    private boolean albumCreatedByUser() {
        // Compares the album creator's member id with the logged-in user's id. Both mAlbumManager
        // and albumContents must be non-null.
        final MidaFenAPI midaFenAPI = this.mAlbumManager.getMidaFenAPI();
        final long myUserId = midaFenAPI.getAuthData().getUserId();
        return (this.albumContents.getCreator().getMemberId() == myUserId);
    }

    /**
     * With zero photos, the empty-album message replaces the grid.
     */
    private void toggleNoPhotosMessage(int photosCount) {
        if (photosCount > 0) {
            this.noPhotosMessage.setVisibility(View.GONE);
            this.gridView.setVisibility(View.VISIBLE);
        } else {
            this.noPhotosMessage.setVisibility(View.VISIBLE);
            this.gridView.setVisibility(View.GONE);
        }
    }

    /**
     * The result feeds PhotoThumbnailAdapter.setShowOrgNewOverlay. Counts other than 1 to 4, such
     * as 0 or 5, return null. Example: a name starting with three such characters stops the loop
     * at counter 3 and returns the third tag.
     */
    public static String getAlbumOrg(AlbumBase album) {
        // The number of leading zero width spaces (0x200B) in the name selects the organization
        int counter = 0;
        // The length check ends the loop on names made only of these characters. Example: a name
        // of length 2 gives counter 2 without reading past the end.
        while ((album.getName().length() > counter) && (album.getName().charAt(counter) == '\u200B'))
            counter++;

        String org = null;
        switch (counter) {
        case 1:
            org = "walla";
            break;
        case 2:
            org = "easyweb";
            break;
        case 3:
            org = "shvoong";
            break;
        case 4:
            org = "orange";
            break;
        }
        return org;
    }

    @Override
    protected void onPause() {
        // Leaving the screen marks all loaded photos as seen. This runs before onStop clears
        // mAlbumManager, which clearNewPhotoBadges needs when lastAccess moves.
        clearNewPhotoBadges(false);

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("AlbumActivity", "onStop");
        super.onStop();

        // Both registrations are dropped so the stopped activity gets no callbacks. Nulling
        // mAlbumManager makes the next onStart register again and reload cached contents.
        PhotoFilesManager.getInstance(this).unregisterPhotoLoadListener(this);

        if (mAlbumManager != null) {
            mAlbumManager.removeAlbumContentsListener(id, this);
            mAlbumManager = null;
        }
    }

    private void updateActivityTitle(AlbumContents album) {
        // A null album gives an empty title in both the window and the action bar.
        String albumName = "";
        if (album != null) {
            albumName = album.getName();
        }
        setTitle(albumName);
        getSupportActionBar().setTitle(albumName);
    }

    @Override
    public void onAlbumContentsBeginUserRefresh(long albumId) {
        // The AlbumManager has started refreshing the album contents.

        // Show pull-to-refresh loading indicator
        mPullToRefreshAttacher.setRefreshing(true);
    }

    /**
     * Replaces all displayed state with the new snapshot, repeating the cached-contents steps of
     * connectToAlbumManager. The adapter's members, last access and overlay tag are set before
     * reloadSections and the final notify, so the redraw sees all of them.
     */
    @Override
    public void onAlbumContentsNewContent(long albumId, AlbumContents album) {
        albumContents = album;
        updateActivityTitle(album);
        toggleNoPhotosMessage(album.getPhotos().size());

        // Overwrites the local lastAccess with the snapshot's value.
        this.lastAccess = album.getLastAccess();

        photos.clear();
        photos.addAll(album.getPhotos());
        Collections.reverse(photos);
        sortPhotos(photos, currentSortingType);

        photoThumbnailAdapter.setMembers(album.getMembers());
        photoThumbnailAdapter.setLastAccess(this.lastAccess);
        photoThumbnailAdapter.setShowOrgNewOverlay(getAlbumOrg(album));
        photoThumbnailAdapter.reloadSections();

        photoThumbnailAdapter.notifyDataSetChanged();

        albumMembersAdapter.clear();
        for (AlbumMember member : album.getMembers()) {
            albumMembersAdapter.add(member);
        }
    }

    /**
     *
     * @param error If the refresh was successful, this will be null, otherwise it gives details on the error
     */
    @Override
    public void onAlbumContentsEndUserRefresh(APIException error) {
        // The AlbumManager has finished refreshing the album contents
        // Could have been either a success or an error

        if (error != null) {
            // TODO Localize this string
            String errorMessage = "Error refreshing album: " + error.getMessage();
            // The error text is shown as a long toast, and the indicator is hidden afterwards in
            // both cases.
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        // Hide pull-to-refresh loading indicator
        mPullToRefreshAttacher.setRefreshComplete();
    }

    /**
     *  Close the sliding menu on "back" button press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false after closing the panel skips super.onKeyUp, which would otherwise treat
        // Back as leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (slidingMenu.isMenuShowing() || (slidingMenu.isSecondaryMenuShowing())){
                slidingMenu.showContent();
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onAlbumContentsUploadsProgressed(long albumId) {
        // Redraws the grid without rebuilding the photo list or its sections.
        Log.i("AlbumActivity", "onAlbumContentsUploadsProgressed");
        this.photoThumbnailAdapter.notifyDataSetChanged();

    }

    @Override
    public void photoLoadUpdate(final String photoId) {
        // runOnUiThread makes the notify run on the main thread whichever thread reports the load.
        // photoId is not used, because the whole grid is redrawn.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoThumbnailAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fetch more photos from server
     */
    @Override
    public void onRefreshStarted(View view) {
        // Uses mAlbumManager, which is set while the activity is between onStart and onStop.
        mAlbumManager.refreshAlbumContents(id, true);
    }

    /**
     * Sorts photos by the given sort type.
     * Photos that are still uploading are placed first.
     * @param array to sort
     * @param type of sorting
     */
    public static void sortPhotos(ArrayList<AlbumPhoto> array, int type){
        // Sorts in place with Collections.sort, which is stable, so photos the comparator ranks
        // equal keep their previous order. FEED and TIME_ADDED use identical comparators.
        switch (type) {
        case SORTING_TYPE_FEED:
            // Last added first
            Collections.sort(array, new java.util.Comparator<AlbumPhoto>() {
                @Override
                public int compare(AlbumPhoto p1, AlbumPhoto p2){
                    // When both photos are on the server, the newer date added comes first.
                    // Example: timestamps 200 and 100 return -1, so the 200 photo is placed first.
                    // Otherwise an uploading photo goes before a non-uploading one, and all other
                    // pairs compare equal.
                    if(p1.getServerPhoto() != null && p2.getServerPhoto() != null){
                        return p1.getServerPhoto().getDateAdded().getTimeStamp() > p2.getServerPhoto().getDateAdded().getTimeStamp()
                                ? -1 : (
                                        p1.getServerPhoto().getDateAdded().getTimeStamp() == p2.getServerPhoto().getDateAdded().getTimeStamp()
                                        ? 0
                                        : 1);
                    }
                    else if(p1.getUploadingPhoto() == null)
                        return p2.getUploadingPhoto() != null ? 1 : 0;
                    // the first photo is still uploading
                    return p2.getUploadingPhoto() != null ? 0 : -1;
                }
            });
            break;

        case SORTING_TYPE_TIME_ADDED:
            // Last added first
            Collections.sort(array, new java.util.Comparator<AlbumPhoto>() {
                @Override
                public int compare(AlbumPhoto p1, AlbumPhoto p2){
                    if(p1.getServerPhoto() != null && p2.getServerPhoto() != null){
                        return p1.getServerPhoto().getDateAdded().getTimeStamp() > p2.getServerPhoto().getDateAdded().getTimeStamp()
                                ? -1 : (
                                        p1.getServerPhoto().getDateAdded().getTimeStamp() == p2.getServerPhoto().getDateAdded().getTimeStamp()
                                        ? 0
                                        : 1);
                    }
                    else if(p1.getUploadingPhoto() == null)
                        return p2.getUploadingPhoto() != null ? 1 : 0;
                    // the first photo is still uploading
                    return p2.getUploadingPhoto() != null ? 0 : -1;
                }
            });
            break;
        // Two passes: the time sort, then a stable sort by author member id in ascending order,
        // which leaves each author's photos newest first. Example: author 5 at 300 and 100 and
        // author 2 at 200 give author 2 @200, author 5 @300, author 5 @100.
        case SORTING_TYPE_CONTACT:
            //this is sort by time added and then by contact combined

            //first sort by time added
            Collections.sort(array, new java.util.Comparator<AlbumPhoto>() {
                @Override
                public int compare(AlbumPhoto p1, AlbumPhoto p2){
                    if(p1.getServerPhoto() != null && p2.getServerPhoto() != null){
                        return p1.getServerPhoto().getDateAdded().getTimeStamp() > p2.getServerPhoto().getDateAdded().getTimeStamp()
                                ? -1 : (
                                        p1.getServerPhoto().getDateAdded().getTimeStamp() == p2.getServerPhoto().getDateAdded().getTimeStamp()
                                        ? 0
                                        : 1);
                    }
                    else if(p1.getUploadingPhoto() == null)
                        return p2.getUploadingPhoto() != null ? 1 : 0;
                    // the first photo is still uploading
                    return p2.getUploadingPhoto() != null ? 0 : -1;
                }
            });
            //then by author, ASC orded
            Collections.sort(array, new java.util.Comparator<AlbumPhoto>() {
                @Override
                public int compare(AlbumPhoto p1, AlbumPhoto p2){
                    // Uploading photos go ahead of server photos here as well. Two photos that are
                    // neither on the server nor uploading compare equal.
                    if(p1.getServerPhoto() != null && p2.getServerPhoto() != null){
                        long a1 = p1.getServerPhoto().getAuthor().getMemberId();
                        long a2 = p2.getServerPhoto().getAuthor().getMemberId();
                        return a1 > a2
                                ? 1 : (
                                        a1 == a2
                                        ? 0
                                        : -1);
                    }
                    else if(p1.getUploadingPhoto() != null)
                        return p2.getUploadingPhoto() != null ? 0 : -1;
                    return p2.getUploadingPhoto() == null ? 0 : 1;
                }
            });
            break;

        // Unknown types, such as SORTING_TYPE_LOCATION, leave the list in its incoming order.
        default:
        }
    }

    /**
     * Moves lastAccess to the newest date added among server photos, so every loaded photo counts
     * as seen, and tells the manager only when the value moved forward. Example: lastAccess 150
     * with photos at 100 and 200 becomes 200, with one updateLastAccess call; with photos only at
     * 100, nothing happens.
     */
    private void clearNewPhotoBadges(boolean updateAdapter) {
        boolean changed = false;
        for (AlbumPhoto photo : this.photos) {
            // Uploading photos have no server date and are skipped.
            if (photo.getServerPhoto() != null) {
                DateTime photoDateAdded = photo.getServerPhoto().getDateAdded();
                // The strict comparison means a photo dated exactly at lastAccess does not count
                // as a change.
                if ((this.lastAccess == null) || (this.lastAccess.getTimeStamp() < photoDateAdded.getTimeStamp())) {
                    this.lastAccess = photoDateAdded;
                    changed = true;
                }
            }
        }

        if (changed) {
            this.mAlbumManager.updateLastAccess(this.id, this.lastAccess);
            // Both callers pass false, so the grid keeps its current badges until the adapter's
            // last access is next set from fresh contents.
            if (updateAdapter) {
                this.photoThumbnailAdapter.setLastAccess(this.lastAccess);
                this.photoThumbnailAdapter.notifyDataSetChanged();
            }
        }
    }
}
