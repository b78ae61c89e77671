/*
 * Runs the app's main screen: a list of albums that can be filtered from a search bar in the
 * action bar, refreshed by pulling down, and extended by creating new albums. On start it
 * registers with the application's network status manager and album manager, fills the list from
 * cached albums and asks for a refresh. New lists arrive through onAlbumListNewContent and are
 * merged into the shown list by refreshList, while albumsForSearch keeps the unfiltered copy that
 * the search watcher filters from. A user who is not logged in is instead sent through a
 * browser-based init page or the phone registration screen, chosen from the URI the activity was
 * launched with. A new-album result is stored in onActivityResult and acted on in onResume, and
 * everything registered in onStart is undone in onStop.
 */
package com.midafen.midafen;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumSummary;
import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.NetworkStatusManager;
import com.midafen.shotvibelib.PhotoUploadRequest;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.shotvibelib.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class MainActivity extends SherlockFragmentActivity implements AlbumManager.AlbumListListener, PhotoFilesManager.PhotoLoadListener, AdapterView.OnItemClickListener, PullToRefreshAttacher.OnRefreshListener, NetworkStatusManager.Listener {
    /**
     * Address of the init page opened in a browser. BrowserTools also asks the package manager
     * which activities handle this same address, so the browser that is picked can open the URI
     * built from it.
     */
    private static final String MIDAFEN_APP_INIT_URL = "https://i.app.example/app_init/";

    /**
     * True while the search bar replaces the title. It hides the search menu item, and it is saved
     * and restored with the instance state.
     */
    private boolean isSearchEnabled = false;

    /**
     * List the adapter shows, holding only the albums whose names match the current search text.
     * It is always edited in place, and each batch of edits ends with
     * adapter.notifyDataSetChanged.
     */
    private final ArrayList<AlbumSummary> albums = new ArrayList<AlbumSummary>();
    // This is a second list of albums which has a duplicate set of the server data, but unfiltered
    private final ArrayList<AlbumSummary> albumsForSearch = new ArrayList<AlbumSummary>();
    private InputMethodManager inputMethodManager;
    private EditText searchEditText;
    private ImageView searchGlassImageView;
    private ImageButton searchCrossButton;

    private MainActivityListViewAdapter adapter;
    private ListView albumsList;

    private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    private static final int REQUEST_CODE_NEW_ALBUM = 1;

    private static final int MENU_ITEM_ID_SEARCH = 1;
    private static final int MENU_ITEM_ID_SETTINGS = 2;
    private static final int MENU_ITEM_ID_PROFILE = 4;
    private static final int MENU_ITEM_ID_ABOUT = 5;
    private static final int MENU_ITEM_ID_HELP = 6;
    private static final int MENU_ITEM_ID_CONTACT_SUPPORT = 7;
    private static final int MENU_ITEM_ID_NETWORK_STATUS = 8;

    public static final String SHOW_WELCOME_SCREEN_PREF = "show_welcome_screen";

    /**
     * Whether the network status manager reports the network as up. When false,
     * onCreateOptionsMenu adds a warning item. It is set from the return of registerListener in
     * onStart and later from networkStatusChanged.
     */
    private boolean mNetworkOnline;

    /**
     * Result of NewAlbumActivity, held from onActivityResult until onResume. onResume consumes it
     * and sets it back to null, so each result creates one album.
     */
    private Intent mNewAlbumResultIntent = null;

    private AlbumManager mAlbumManager = null;

    /**
     * Offline dialog shown to a logged-out user. onStart clears the reference and onStop dismisses
     * the dialog, so it never outlives the visible activity.
     */
    AlertDialog mNetworkErrorDialog;

    @Override
    protected void onDestroy() {
        // Flushes queued analytics events held by the application, when a client exists, before
        // the activity goes away.
        if (MidaFenApplication.Mixpanel != null) {
            MidaFenApplication.Mixpanel.flush();
        }
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true, so a fresh install sees the welcome screen first. finish() and return
        // happen before setContentView, so on this path none of the view fields are set.
        boolean showIntro = settings.getBoolean(SHOW_WELCOME_SCREEN_PREF, true);

        if (showIntro) {
            UsageAnalytics.track("Welcome Screen Intro Viewed");
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Runs once per install. Only the presence of the add_shortcut key is checked, not its
        // value, to mark that the shortcut broadcast was sent.
        if (!settings.contains("add_shortcut")) {
            Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
            // Sent to launchers that listen for this action; the extras give the shortcut's launch
            // intent, label and icon.
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            getApplicationContext().sendBroadcast(addIntent);

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("add_shortcut", true);

            editor.commit();
        }

        setTitle(R.string.title_activity_main);
        getSupportActionBar().setTitle(R.string.title_activity_main);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The search bar is inflated as the action bar's custom view but stays hidden until the
        // search menu item turns custom display on.
        getSupportActionBar().setCustomView(R.layout.searchbar_edittext);
        getSupportActionBar().setDisplayShowCustomEnabled(false);

        searchEditText = (EditText)getSupportActionBar().getCustomView().findViewById(R.id.searchFriendsEditText);
        searchGlassImageView =  (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.glassImageView);
        searchCrossButton = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.crossButton);
        // Every text change refilters the list through albumsSearchWatcher, which also swaps the
        // glass icon and the cross button.
        searchEditText.addTextChangedListener(albumsSearchWatcher);
        searchEditText.clearFocus();
        searchEditText.setHint("      " + getResources().getString(R.string.search_albums));
        searchEditText.setSelected(false);

        searchCrossButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged first, which restores the full list,
                // the glass icon and the padding. The keyboard is then hidden; the catch covers
                // getCurrentFocus returning null when no view has focus.
                searchEditText.setText("");
                v.setVisibility(View.GONE);
                try {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                }
            }
        });

        albumsList = (ListView)findViewById(R.id.albumsList);
        albumsList.setOnItemClickListener(this);

        // The adapter is built on the albums list, so later changes go through that list followed
        // by notifyDataSetChanged.
        adapter = new MainActivityListViewAdapter(this, albums);
        albumsList.setAdapter(adapter);

        mPullToRefreshAttacher = uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher.get(this);
        // A pull gesture on the album list calls onRefreshStarted on this activity.
        mPullToRefreshAttacher.addRefreshableView(albumsList, this);

        // Row swipes get both the list and the refresh attacher. Rows hidden by a swipe are
        // brought back in onWindowFocusChanged.
        albumsList.setOnTouchListener(new MainListViewSwipeTouchListener(this, albumsList, mPullToRefreshAttacher));

        DeviceMomentsView organizeIntroTooltipDeviceMomentsView =
                (DeviceMomentsView) findViewById(R.id.organizeIntroTooltipDeviceMomentsView);
        // Tapping a moment in the intro tooltip only plays the new-album highlight. The
        // create-empty-album callback is ignored.
        organizeIntroTooltipDeviceMomentsView.setDeviceMomentsListener(new DeviceMomentsView.DeviceMomentsListener() {
            @Override
            public void onDeviceMomentClicked(String momentTitle, String[] photoPaths) {
                onOrganizeIntroTooltipClicked(null);
            }

            @Override
            public void onCreateEmptyAlbumClicked() {
                // Do nothing
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is rebuilt through supportInvalidateOptionsMenu whenever mNetworkOnline or
        // isSearchEnabled changes, so the warning and search items come and go with that state.
        if (!mNetworkOnline) {
            menu.add(0, MENU_ITEM_ID_NETWORK_STATUS, 0, getString(R.string.internet_connection_error))
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (!isSearchEnabled) {
            menu.add(0, MENU_ITEM_ID_SEARCH, 0, getString(R.string.search))
                    .setIcon(R.drawable.ic_search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Profile appears both as an action item and inside the settings submenu under the same
        // id, so both reach the same case in onOptionsItemSelected.
        menu.add(0, MENU_ITEM_ID_PROFILE, 0, getString(R.string.profile))
                .setIcon(R.drawable.ic_member_light)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu subMenuSettings = menu.addSubMenu(getString(R.string.settings));

        subMenuSettings.add(0, MENU_ITEM_ID_SETTINGS, 0, getString(R.string.settings));

        subMenuSettings.add(0, MENU_ITEM_ID_PROFILE, 0, getString(R.string.profile));

        subMenuSettings.add(0, MENU_ITEM_ID_HELP, 0, getString(R.string.help));

        subMenuSettings.add(0, MENU_ITEM_ID_CONTACT_SUPPORT, 0, getString(R.string.contact_support));

        subMenuSettings.add(0, MENU_ITEM_ID_ABOUT, 0, getString(R.string.about));

        // The submenu's own item is the one shown in the action bar, so the icon and the
        // show-as-action flag are set on it.
        MenuItem subMenuSettingsItem = subMenuSettings.getItem();
        subMenuSettingsItem.setIcon(R.drawable.ic_settings);
        subMenuSettingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home shows as an up arrow only in search mode, and here it leaves search. Clearing
            // the text restores the full list through the watcher, then the bar and the menu go
            // back to normal. The catch covers a null current focus.
            case android.R.id.home:
                isSearchEnabled = false;
                searchEditText.setText("");
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setIcon(R.drawable.midafen_title);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                supportInvalidateOptionsMenu();
                try {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                }
                break;

            // Enters search mode. It shows the search bar, turns on up navigation so home can
            // leave search, drops the search item from the rebuilt menu, and opens the keyboard on
            // the field.
            case MENU_ITEM_ID_SEARCH:
                isSearchEnabled = true;
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setIcon(R.drawable.midafen_title);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                supportInvalidateOptionsMenu();
                searchEditText.setFocusable(true);
                searchEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText,InputMethodManager.SHOW_IMPLICIT);
                break;

            case MENU_ITEM_ID_SETTINGS:
                UsageAnalytics.track("Settings Button Pressed");
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case MENU_ITEM_ID_PROFILE:
                UsageAnalytics.track("Profile Button Pressed");
                final Intent profileIntent = new Intent(this, ProfileActivity.class);
                startActivity(profileIntent);
                break;

            case MENU_ITEM_ID_HELP:
                Intent helpIntent = new Intent(this, WebViewActivity.class);
                helpIntent.putExtra("title", getString(R.string.help));
                helpIntent.putExtra("url", "https://m.app.example/help-android.html");
                startActivity(helpIntent);
                break;

            case MENU_ITEM_ID_CONTACT_SUPPORT:
                contactSupport();
                break;

            case MENU_ITEM_ID_ABOUT:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;

            // Shows the friendly error of the latest logged network request. If the log is empty
            // or the last request succeeded, both messages stay "Unknown Error". Tapping the
            // message opens a second dialog with the technical message.
            case MENU_ITEM_ID_NETWORK_STATUS:
                MidaFenApplication app = (MidaFenApplication) getApplication();
                NetworkStatusManager networkStatusManager = app.getNetworkStatusManager();
                List<NetworkStatusManager.LogEntry> log = networkStatusManager.getNetworkRequestsLog();

                String message = "Unknown Error";
                String technicalMessage = "Unknown Error";

                if (log.size() > 0) {
                    NetworkStatusManager.LogEntry entry = log.get(log.size() - 1);
                    if (!entry.isSuccessfulRequest()) {
                        message = entry.getError().getUserFriendlyMessage();
                        technicalMessage = entry.getError().getTechnicalMessage();
                    }
                }

                final String technicalMessageFinal = technicalMessage;

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.internet_connection_error))
                        .setItems(new String[] {message}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(technicalMessageFinal)
                                        .setNeutralButton(android.R.string.ok, null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        })
                        .setNeutralButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                break;

        }
        // Every item, including ids not listed above, is reported as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful new-album result is kept. The album is created in onResume, which the
        // framework runs after onActivityResult when this activity comes back to the front.
        switch(requestCode) {
            case REQUEST_CODE_NEW_ALBUM:
                if (resultCode == RESULT_OK) {
                    mNewAlbumResultIntent = data;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void contactSupport() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme; the
        // subject is filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Glance Support Request");
        startActivity(Intent.createChooser(intent, "Send Mail"));
    }

    public void onNewAlbumClick(View view) {
        UsageAnalytics.track("New Album Pressed");
        // Marks the new-album tooltip as seen, so showIntroTooltips stops showing the organize
        // tooltip for a list of only shared albums.
        IntroTooltipsManager.setUserViewedNewAlbum(this);

        Intent intent = new Intent(this, NewAlbumActivity.class);
        // The result comes back to onActivityResult under REQUEST_CODE_NEW_ALBUM.
        startActivityForResult(intent, REQUEST_CODE_NEW_ALBUM);
    }

    public void onOrganizeIntroTooltipClicked(View view) {
        Log.i("MainActivity", "onIntroTooltipClicked");
        // Flashes the highlighter over the new album button. It fades in to 0.9 alpha over 100 ms,
        // then a 250 ms fade back to 0 starts at 100 ms. The flash lasts 350 ms, and then the end
        // listener hides the view again.
        final View newAlbumHighlighter = findViewById(R.id.newAlbumHighlighter);
        newAlbumHighlighter.setVisibility(View.VISIBLE);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 0.9f);
        fadeInAnimation.setDuration(100);
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(0.9f, 0.0f);
        fadeOutAnimation.setDuration(250);
        fadeOutAnimation.setStartOffset(100);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(fadeInAnimation);
        animationSet.addAnimation(fadeOutAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                newAlbumHighlighter.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        newAlbumHighlighter.startAnimation(animationSet);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // When the window regains focus, check to see if there are any invisible
            // views from the settings swipe. If there are they need to be brought back
            MainListViewSwipeManager.bringBackAllViews(albumsList);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the name and photo paths that NewAlbumActivity returned. The paths array must be
        // present, since its length is used for tracking. The task runs through MidaFenAPITask
        // with this activity as owner, and onTaskComplete then opens the new album.
        if (mNewAlbumResultIntent != null) {
            String albumName = mNewAlbumResultIntent.getStringExtra("com.midafen.midafen.NewAlbumActivity.RESULT_EXTRA_ALBUM_NAME");
            String[] photoPaths = mNewAlbumResultIntent.getStringArrayExtra("com.midafen.midafen.NewAlbumActivity.EXTRA_SELECTED_PHOTO_PATHS_ARRAY");

            UsageAnalytics.track("New Album Created", "num_photos", photoPaths.length);
            MidaFenAPITask.runTask(this, new NewAlbumTask(mAlbumManager, mAlbumManager.getMidaFenAPI(), albumName, photoPaths));

            // Cleared so a later resume does not create the same album a second time.
            mNewAlbumResultIntent = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The album is taken from the row view's tag, not from the position, so each row must
        // carry its AlbumSummary as its tag.
        AlbumSummary album = (AlbumSummary) view.getTag();

        View sharedAlbumIntroTooltipView = findViewById(R.id.sharedAlbumIntroTooltipView);
        // Opening any album while the shared-album tooltip is visible counts as having seen that
        // tooltip.
        if (sharedAlbumIntroTooltipView.getVisibility() == View.VISIBLE) {
            IntroTooltipsManager.setUserViewedSharedAlbum(this);
        }

        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("com.midafen.midafen.ALBUM_ID", album.getId());

        startActivity(intent);
    }

    public boolean isOnline() {
        // True only when an active network exists and is connected. A null active network counts
        // as offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void networkStatusChanged(final boolean networkOnline) {
        // The status callback can arrive off the UI thread, so the flag update and menu rebuild
        // are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNetworkOnline = networkOnline;
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Values read from the launch URI by readRegistrationInfoUri. auth_token and user_id are
     * filled only when startWithAuth is true.
     */
    private class RegistrationInfo {
        public boolean startWithAuth = false;
        public String country_code = null;
        public String custom_payload = null;

        // startWithAuth = true
        public String auth_token = null;
        public long user_id = 0;
    }

    /**
     * Returns null unless the launch URI's scheme equals app_url_scheme and it has a country_code
     * query parameter. Path segments are scanned in order, and the first start_with_auth or
     * start_unregistered segment decides the result. start_with_auth also needs auth_token and a
     * user_id that parses as a long, or the result is null. For example, a start_unregistered path
     * gives startWithAuth false, while start_with_auth with user_id=abc gives null. custom_payload
     * is optional either way.
     */
    private RegistrationInfo readRegistrationInfoUri() {
        Intent startedIntent = getIntent();
        if (startedIntent == null) {
            return null;
        }

        Uri data = startedIntent.getData();
        if (data == null) {
            return null;
        }

        String appUrlScheme = getResources().getString(R.string.app_url_scheme);
        if (!data.getScheme().equals(appUrlScheme)) {
            return null;
        }

        RegistrationInfo registrationInfo = new RegistrationInfo();

        registrationInfo.country_code = data.getQueryParameter("country_code");
        if (registrationInfo.country_code == null) {
            return null;
        }

        registrationInfo.custom_payload = data.getQueryParameter("custom_payload");

        for (String seg : data.getPathSegments()) {
            if (seg.equals("start_with_auth")) {
                registrationInfo.startWithAuth = true;

                registrationInfo.auth_token = data.getQueryParameter("auth_token");
                if (registrationInfo.auth_token == null) {
                    return null;
                }

                String user_id_str = data.getQueryParameter("user_id");
                if (user_id_str == null) {
                    return null;
                }
                try {
                    registrationInfo.user_id = Long.parseLong(user_id_str);
                } catch (NumberFormatException e) {
                    return null;
                }

                return registrationInfo;
            } else if (seg.equals("start_unregistered")) {
                registrationInfo.startWithAuth = false;
                return registrationInfo;
            }
        }

        return null;
    }

    /**
     * Records in private preferences which activities have already been sent the init page, as a
     * JSON array of activity class names. Each pass through the init step can then try a different
     * browser until none are left.
     */
    private static class BrowserTools {
        static final String PREFS_NAME = "browser_tools_prefs";

        static final String BROWSERS_ATTEMPTED = "browsers_attempted";

        /**
         * Appends without checking for duplicates; getNextUnattemptedBrowser calls
         * wasBrowserAttempted before each call here.
         */
        private static void setBrowserAttempted(Context context, String browserName) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            String browsersAttemptedJson = prefs.getString(BROWSERS_ATTEMPTED, "[]");

            try {
                JSONArray json = new JSONArray(browsersAttemptedJson);

                json.put(browserName);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(BROWSERS_ATTEMPTED, json.toString());
                edit.commit();
            } catch (JSONException e) {
                // A stored value that does not parse as a JSON array becomes an unchecked
                // exception; it is not reset.
                throw new RuntimeException(e);
            }
        }

        /**
         * Scans the stored array linearly for an exact class-name match. When nothing has been
         * stored, the "[]" default gives false.
         */
        private static boolean wasBrowserAttempted(Context context, String browserName) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            String browsersAttemptedJson = prefs.getString(BROWSERS_ATTEMPTED, "[]");

            try {
                JSONArray json = new JSONArray(browsersAttemptedJson);

                for (int i = 0; i < json.length(); ++i) {
                    if (json.getString(i).equals(browserName)) {
                        return true;
                    }
                }

                return false;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Clears the whole preferences file, so the next getNextUnattemptedBrowser starts over
         * with the default browser.
         */
        private static void deleteBrowserAttemptsData(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.commit();
        }

        /**
         * Returns the default handler of the init URL first, then the other handlers in query
         * order. It skips any already tried and records the one it returns. With handlers X (the
         * default) and Y, the calls return X, then Y, then null. The default is used only if its
         * class name appears in the query results, so a resolved activity outside them, such as
         * the system chooser, is never returned by that branch.
         */
        private static ActivityInfo getNextUnattemptedBrowser(Context context) {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MIDAFEN_APP_INIT_URL));
            List<ResolveInfo> allResolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            ResolveInfo defaultResolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            boolean defaultBrowserExists = false;
            for (ResolveInfo resolveInfo : allResolveInfo) {
                if (resolveInfo.activityInfo.name.equals(defaultResolveInfo.activityInfo.name)) {
                    defaultBrowserExists = true;
                    break;
                }
            }

            if (defaultBrowserExists) {
                if (!wasBrowserAttempted(context, defaultResolveInfo.activityInfo.name)) {
                    setBrowserAttempted(context, defaultResolveInfo.activityInfo.name);
                    return defaultResolveInfo.activityInfo;
                }
            }

            for (ResolveInfo resolveInfo : allResolveInfo) {
                if (!wasBrowserAttempted(context, resolveInfo.activityInfo.name)) {
                    setBrowserAttempted(context, resolveInfo.activityInfo.name);
                    return resolveInfo.activityInfo;
                }
            }

            return null;
        }
    }

    // Return true if we opened the browser with MIDAFEN_APP_INIT_URL
    private static boolean browserAppInit(Context context) {
        // Builds the init URI with the platform, this app's URL scheme and a device description as
        // query parameters. The scheme is the same one readRegistrationInfoUri accepts. The intent
        // is sent to the next browser not yet tried; when every browser has been tried, it returns
        // false and starts nothing.
        String appUrlScheme = context.getResources().getString(R.string.app_url_scheme);

        Uri app_init_full_uri = Uri.parse(MIDAFEN_APP_INIT_URL).buildUpon()
                .appendQueryParameter("app", "android")
                .appendQueryParameter("app_url_scheme", appUrlScheme)
                .appendQueryParameter("device_description", MidaFenApplication.getDeviceName())
                .build();

        Log.i("MainActivity", "app_init_full_uri: " + app_init_full_uri);

        Intent intent = new Intent(Intent.ACTION_VIEW, app_init_full_uri);

        ActivityInfo browser = BrowserTools.getNextUnattemptedBrowser(context);
        if (browser == null) {
            return false;
        }

        // Setting the class name sends the intent to exactly the chosen browser, bypassing the
        // chooser and the user's default.
        intent.setClassName(browser.applicationInfo.packageName, browser.name);

        Log.i("MainActivity", "Opening with browser: " + browser.name);

        context.startActivity(intent);

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset on each start. Any dialog from an earlier start was dismissed in onStop.
        mNetworkErrorDialog = null;

        MidaFenApplication app = (MidaFenApplication) getApplication();
        NetworkStatusManager networkStatusManager = app.getNetworkStatusManager();

        // registerListener returns the current status, so the menu is rebuilt at once to show or
        // hide the warning item.
        mNetworkOnline = networkStatusManager.registerListener(this);
        supportInvalidateOptionsMenu();

        // Logged-out path. With no registration URI, the attempt list is reset and the init page
        // opens in the first browser. When offline, a non-cancelable dialog offers Retry instead,
        // which restarts the activity with its original intent. Either way the album setup below
        // is skipped.
        if (!app.isLoggedIn()) {
            RegistrationInfo registrationInfo = readRegistrationInfoUri();

            if (registrationInfo == null) {
                BrowserTools.deleteBrowserAttemptsData(this);

                if (isOnline()) {
                    browserAppInit(this);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            startActivity(getIntent());
                        }
                    });
                    builder.setTitle("No Internet Connection");
                    builder.setMessage("Check your Internet connection and try again.");
                    mNetworkErrorDialog = builder.show();
                }
                return;
            } else {
                // A URI that neither starts with auth nor carries a custom payload sends the user
                // to the next untried browser. Only when every browser has been tried does it fall
                // through to phone registration.
                if (registrationInfo.custom_payload == null && !registrationInfo.startWithAuth) {
                    boolean openedBrowser = browserAppInit(this);
                    if (openedBrowser) {
                        return;
                    }
                }

                // Reaching here ends the browser cycle, so the attempt list is reset and a later
                // init starts again from the default browser.
                BrowserTools.deleteBrowserAttemptsData(this);

                if (!registrationInfo.startWithAuth) {
                    Intent intent = new Intent(this, PhoneRegisterActivity.class);

                    if (registrationInfo.country_code != null) {
                        intent.putExtra("com.midafen.midafen.DEFAULT_COUNTRY_CODE", registrationInfo.country_code);
                    }

                    if (registrationInfo.custom_payload != null) {
                        intent.putExtra("com.midafen.midafen.PhoneRegisterActivity.EXTRA_CUSTOM_PAYLOAD", registrationInfo.custom_payload);
                    }

                    UsageAnalytics.track("Phone Number Screen Viewed");

                    startActivity(intent);

                    return;
                } else {
                    // Storing auth data from the URI logs the user in. The method then goes on to
                    // load albums, as on a logged-in start.
                    AuthData authData = new AuthData(registrationInfo.user_id, registrationInfo.auth_token, registrationInfo.country_code);
                    app.setAuthData(authData);
                    UsageAnalytics.track("User Registered");
                    UsageAnalytics.track("User Registered (Invite Link)");
                }
            }
        }

        mAlbumManager = app.getAlbumManager();
        // Push registration is set up with the album manager's API client on every start that
        // reaches the album list.
        GcmRegistration.setupGcm(this, mAlbumManager.getMidaFenAPI());

        // addAlbumListListener returns the cached list at once. The fresh list comes later through
        // onAlbumListNewContent, after the refreshAlbumList call below.
        List<AlbumSummary> cachedAlbums = mAlbumManager.addAlbumListListener(this);
        Log.i("MainActivity", "size: " + cachedAlbums.size());

        PhotoFilesManager.getInstance(this).unregisterPhotoLoadListener(this);
        albums.clear();
        albums.addAll(cachedAlbums);
        adapter.notifyDataSetChanged();

        // With cached albums, the spinner is hidden and the tooltips are decided now. With none,
        // the spinner stays until new content arrives.
        if (cachedAlbums.size() > 0) {
            findViewById(R.id.albumListProgressBar).setVisibility(View.GONE);
            showIntroTooltips(cachedAlbums);
        } else {
            findViewById(R.id.albumListProgressBar).setVisibility(View.VISIBLE);
        }

        // The unfiltered copy is filled too, so a search typed before the refresh finishes filters
        // the cached albums.
        albumsForSearch.clear();
        albumsForSearch.addAll(cachedAlbums);

        // Passes false here; a pull gesture passes true through onRefreshStarted.
        mAlbumManager.refreshAlbumList(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        MidaFenApplication app = (MidaFenApplication) getApplication();
        NetworkStatusManager networkStatusManager = app.getNetworkStatusManager();
        // Undoes each registration made in onStart. mAlbumManager is set to null, so the next
        // start fetches it again from the application.
        networkStatusManager.unregisterListener(this);

        PhotoFilesManager.getInstance(this).unregisterPhotoLoadListener(this);

        if (mNetworkErrorDialog != null) {
            mNetworkErrorDialog.dismiss();
        }

        if (mAlbumManager != null) {
            mAlbumManager.removeAlbumListListener(this);
            mAlbumManager = null;
        }
    }

    @Override
    public void onAlbumListBeginUserRefresh() {
        mPullToRefreshAttacher.setRefreshing(true);
    }

    @Override
    public void onAlbumListNewContent(com.midafen.shotvibelib.ArrayList<AlbumSummary> albums) {
        int countBeforeRefresh = adapter.getCount();
        ArrayList<AlbumSummary> albumsBeforeRefresh = new ArrayList<AlbumSummary>(countBeforeRefresh);
        for (int i = 0; i < countBeforeRefresh; ++i) {
            albumsBeforeRefresh.add(adapter.getItem(i));
        }

        // albumsForSearch takes the full new list so later text changes filter it. The shown list
        // is merged through refreshList using whatever text is in the search field now.
        albumsForSearch.clear();
        albumsForSearch.addAll(albums);

        findViewById(R.id.albumListProgressBar).setVisibility(View.GONE);

        showIntroTooltips(albums);

        // If the user is typing in the search field, activate the filter so new albums will fit the filter
        refreshList(albums, searchEditText.getText().toString());

        // Stops the refresh indicator whether or not the refresh started from a pull.
        mPullToRefreshAttacher.setRefreshComplete();
    }

    /**
     * True when no album's creator has the given user id, which includes an empty list;
     * showIntroTooltips handles the empty case before calling this.
     */
    private static boolean allAlbumsFromShared(List<AlbumSummary> albums, long myUserId) {
        for (AlbumSummary album : albums) {
            if (album.getCreator().getMemberId() == myUserId) {
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the visible intro tooltip. No albums shows the organize tooltip. If every album was
     * created by others, the shared tooltip shows until an album is opened while it is visible.
     * After that the organize tooltip shows until new album is tapped. Any album of the user's own
     * hides both tooltips.
     */
    private void showIntroTooltips(List<AlbumSummary> albums) {
        if (albums.isEmpty()) {
            findViewById(R.id.organizeIntroTooltipView).setVisibility(View.VISIBLE);
            findViewById(R.id.sharedAlbumIntroTooltipView).setVisibility(View.GONE);
        } else {
            if (allAlbumsFromShared(albums, mAlbumManager.getMidaFenAPI().getAuthData().getUserId())) {
                if (IntroTooltipsManager.userViewedSharedAlbum(this)) {
                    findViewById(R.id.sharedAlbumIntroTooltipView).setVisibility(View.GONE);

                    // Fall through to organize album
                    if (IntroTooltipsManager.userViewedNewAlbum(this)) {
                        findViewById(R.id.organizeIntroTooltipView).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.organizeIntroTooltipView).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.organizeIntroTooltipView).setVisibility(View.GONE);
                    findViewById(R.id.sharedAlbumIntroTooltipView).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.organizeIntroTooltipView).setVisibility(View.GONE);
                findViewById(R.id.sharedAlbumIntroTooltipView).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Merges albums into this.albums in place, keeping only those whose name contains
     * searchString, compared after Locale.US lowercasing, in the order of albums. First it drops
     * entries whose id is missing from albums. It then walks albums, putting each match in the
     * next slot and removing non-matches. Example with an empty search: shown [A,B,C] and new
     * [B,D,C]. A is dropped, giving [B,C]. B fills slot 0, D is inserted before C at slot 1, and C
     * fills slot 2, ending with [B,D,C].
     */
    private void refreshList(List<AlbumSummary> albums, String searchString) {
        int j, k, l;

        // An empty new list empties the shown list, and the loop below then adds nothing.
        if (albums.size() == 0) {
            this.albums.clear();

        } else {
            // Removes albums that are not on the second list, which removes parts we don't want from the first list
            for (j = 0; j < this.albums.size(); j++) {
                for (k = 0; k < albums.size(); k++) {
                    if (this.albums.get(j).getId() == albums.get(k).getId()) {
                        break;
                    }
                    // If the ID wasn't found before the end of the second list, it's not wanted in the first list

                    if (k == albums.size()-1) {
                        this.albums.remove(j);
                        j--;
                    }
                }
            }
        }

        // Scan through second list to find parts in it we want in the first list
        int itemCounter = 0;
        for (AlbumSummary nextAlbum : albums) {

            if (nextAlbum.getName().toLowerCase(Locale.US).contains(searchString.toLowerCase(Locale.US))) {
                // If the first list has items, swap out the item that was at that same spot in the first list with the new part
                if (this.albums.size() > itemCounter) {
                    // A different album sits in this slot, so the match is removed from any later
                    // position and inserted here, shifting the rest down by one.
                    if (this.albums.get(itemCounter).getId() != nextAlbum.getId()) {
                        // If the new item is already on the first list in another space, remove it there before using it here
                        for (l = 0; l < this.albums.size(); l++) {
                            if (this.albums.get(l).getId() == nextAlbum.getId()) {
                                this.albums.remove(l);
                                break;
                            }
                        }
                        this.albums.add(itemCounter, nextAlbum);

                    } else {
                        // Same id in this slot; the entry is replaced so the new summary's data is
                        // shown.
                        this.albums.set(itemCounter, nextAlbum);
                    }
                    // Or if the first list doesn't have enough items, add the part
                } else {
                    this.albums.add(nextAlbum);
                }
                itemCounter++;

            } else {
                // If the first list contains an album that doesn't match the search, remove it
                for (l = 0; l < this.albums.size(); l++) {
                    if (this.albums.get(l).getId() == nextAlbum.getId()) {
                        this.albums.remove(l);
                        break;
                    }
                }
            }
        }

        // A single notify after all edits, so the list view redraws once per merge.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAlbumListEndUserRefresh(APIException error) {
        if (error != null) {
            // Only a failed refresh shows a toast; the refresh indicator is stopped either way.
            Toast.makeText(this, "Error refreshing albums: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
        mPullToRefreshAttacher.setRefreshComplete();
    }

    public void takePicture(View view) {
        UsageAnalytics.track("Take a Picture Pressed");
        Intent addPhotosIntent = new Intent(this, AlbumActivity.class);
        // Opens AlbumActivity with an extra that marks a camera start from the main view, with no
        // album id passed.
        addPhotosIntent.putExtra("com.midafen.midafen.FROM_MAIN_VIEW", AlbumActivity.CAMERA_FROM_MAIN_VIEW_RESULT);
        addPhotosIntent.putExtra("hideTopBar", false);
        startActivity(addPhotosIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart, so albumsForSearch already holds the cached albums. setText
        // fires the watcher, which refilters the list and sets the icons, and then search mode is
        // restored to match the saved flag.
        searchEditText.setText(savedInstanceState.getString("searchText"));
        isSearchEnabled = savedInstanceState.getBoolean("isSearchEnabled");

        if (isSearchEnabled) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_midafen_short);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("searchText", searchEditText.getText().toString());
        outState.putBoolean("isSearchEnabled", isSearchEnabled);
    }

    private final TextWatcher albumsSearchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Always filters from the unfiltered copy, so deleting characters brings albums back.
            refreshList(albumsForSearch, s.toString());
            if (!s.toString().equals("")) {
                if (searchCrossButton.getVisibility() == View.GONE) {
                    // Padding grows by 39 when the cross appears and shrinks by 39 when the glass
                    // returns. The visibility checks make each change happen once per switch, so
                    // typing "a" then "b" adds 39 once, and clearing the text removes it once.
                    searchEditText.setPadding(searchEditText.getPaddingLeft(), searchEditText.getPaddingTop(), searchEditText.getPaddingRight() + 39, searchEditText.getPaddingBottom());
                    searchCrossButton.setVisibility(View.VISIBLE);
                    searchGlassImageView.setVisibility(View.GONE);
                }
            } else {
                if (searchGlassImageView.getVisibility() == View.GONE) {
                    searchEditText.setPadding(searchEditText.getPaddingLeft(), searchEditText.getPaddingTop(), searchEditText.getPaddingRight() - 39, searchEditText.getPaddingBottom());
                    searchGlassImageView.setVisibility(View.VISIBLE);
                    searchCrossButton.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back first leaves search mode, as home does, and consumes the key. Only outside search
        // does it reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isSearchEnabled) {
                isSearchEnabled = false;
                searchEditText.setText("");
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setIcon(R.drawable.midafen_title);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                supportInvalidateOptionsMenu();
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }


        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void photoLoadUpdate(String photoId) {
        // Updates can come off the UI thread, so the redraw is posted to it. The whole list is
        // redrawn whatever photoId arrived.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefreshStarted(View view) {
        // Passing true marks this refresh as coming from the pull gesture, unlike the false used
        // in onStart and NewAlbumTask.
        mAlbumManager.refreshAlbumList(true);
    }

    /**
     * Task run through MidaFenAPITask. run creates the album and queues its uploads, then
     * onTaskComplete opens the album in the owning activity.
     */
    private static class NewAlbumTask implements MidaFenAPITask.TaskDescription<AlbumContents> {

        private final AlbumManager mAlbumManager;
        private final MidaFenAPI mMidaFenAPI;
        private final String mNewAlbumName;
        private final String[] mPhotoPaths;

        public NewAlbumTask(AlbumManager albumManager, MidaFenAPI midaFenAPI, String newAlbumName, String[] photoPaths) {
            mAlbumManager = albumManager;
            mMidaFenAPI = midaFenAPI;
            mNewAlbumName = newAlbumName;
            mPhotoPaths = photoPaths;
        }

        @Override
        public AlbumContents run() throws APIException {
            // Captured as final so the main-thread upload block below can use the new album's id.
            final AlbumContents albumContents = mMidaFenAPI.createNewBlankAlbum(mNewAlbumName);

            // We need to wait for the album context to be refreshed before we can try to
            // upload photos to it
            mAlbumManager.refreshAlbumList(false);

            // Polls the album manager's cache up to 20 times, sleeping 100 ms after each check,
            // for about 2 seconds at most, until the new album's id appears. The sleep follows
            // every check, so even a hit on the first check waits 100 ms. An interrupt only ends
            // one sleep early.
            int triesLeft = 20;
            boolean foundNewAlbum = false;
            while (!foundNewAlbum && triesLeft > 0) {
                for (AlbumSummary albumSummary : mAlbumManager.getCachedAlbums()) {
                    if (albumSummary.getId() == albumContents.getId()) {
                        foundNewAlbum = true;
                        break;
                    }
                }

                --triesLeft;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }

            if (!foundNewAlbum) {
                // If the album never appears, the task fails with an APIException and no uploads
                // are queued for it.
                throw new APIException("Error Refreshing Albums", 0, "NONE", null, null, null, null);
            }

            // Upload requests are built and passed to the album manager on the main thread, one
            // GalleryPhotoUploadRequest per returned path.
            ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
                @Override
                public void run() {
                    ArrayList<PhotoUploadRequest> photoUploadRequests = new ArrayList<PhotoUploadRequest>();

                    for (String imageLocation : mPhotoPaths) {
                        photoUploadRequests.add(new GalleryPhotoUploadRequest(imageLocation));
                    }

                    mAlbumManager.uploadPhotos(albumContents.getId(), photoUploadRequests);
                }
            });

            return albumContents;
        }

        @Override
        public void onTaskComplete(FragmentActivity owningActivity, AlbumContents result) {
            // Opens the newly created album by id in the activity that owns the task.
            Intent intent = new Intent(owningActivity, AlbumActivity.class);
            intent.putExtra("com.midafen.midafen.ALBUM_ID", result.getId());

            owningActivity.startActivity(intent);
        }
    }
}
