/*
 * Lets the user pick contacts from the phone's address book and hands the checked ones back to the
 * calling activity. The contacts manager delivers the full list through phoneContactsUpdated,
 * which sorts it and stores it in contacts on the UI thread. The phone-contacts tab, the
 * MidaFen-users tab and search results are each rebuilt from that list by getSearchContacts and
 * pushed into the adapter by adapterSetContacts. The search watcher decides what to show for the
 * current text and tab, and new contact data is routed through it too. Checked contacts live in
 * the adapter, are saved in onSaveInstanceState, restored in onCreate and returned under
 * "phone_contacts" when Done is tapped.
 */
package com.midafen.midafen;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.midafen.shotvibelib.PhoneContact;
import com.midafen.shotvibelib.PhoneContactDisplayData;
import com.midafen.shotvibelib.PhoneContactsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity in which user selects friends from the phone contacts
 */

public class FriendsActivity extends SherlockActivity implements PhoneContactsManager.Listener {
    /**
     * Ids given to the action bar items in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private static final int MENU_ITEM_ID_DONE = 1;
    private static final int MENU_ITEM_ID_SEARCH = 2;
    private AddFriendListArrayAdapter adapter;
    private EditText searchEditText;
    private InputMethodManager inputMethodManager;
    /**
     * Full sorted contact list from the manager. It is empty until the first phoneContactsUpdated,
     * is replaced on the UI thread, and every tab and search result is filtered from it.
     */
    private ArrayList<PhoneContactDisplayData> contacts;
    private FriendsCheckedViewGroup checkedFriendsViewGroup;
    private FriendsCheckedBoundedLayout boundedLayout;
    private RadioButton phoneContactsRadioButton;
    private RadioButton midaFenUsersRadioButton;

    private ImageView searchGlassImageView;
    private ImageButton searchCrossButton;

    /**
     * While true the search item is left out of the menu, because the search bar already occupies
     * the action bar.
     */
    private boolean isSearchEnabled = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Crashlytics.log(Log.DEBUG, "FriendsActivity", "onCreate: " + (savedInstanceState == null));

        setContentView(R.layout.activity_friends);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The search bar is installed as the action bar's custom view but kept hidden until the
        // search item is tapped.
        getSupportActionBar().setCustomView(R.layout.searchbar_edittext);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        searchEditText = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.searchFriendsEditText);
        searchGlassImageView = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.glassImageView);
        searchCrossButton = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.crossButton);
        searchEditText.addTextChangedListener(searchWatcher);
        searchEditText.clearFocus();
        searchEditText.setHint("      "+getResources().getString(R.string.search_friends));
        searchEditText.setSelected(false);

        // Clearing the text makes the watcher restore the unfiltered list for the current tab; the
        // keyboard is then dismissed, and the empty catch covers there being no focused view.
        searchCrossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                view.setVisibility(View.GONE);
                try{
                    inputMethodManager.hideSoftInputFromWindow(FriendsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                } catch (NullPointerException nullEx){}
            }
        });


        contacts = new ArrayList<PhoneContactDisplayData>();

        checkedFriendsViewGroup = (FriendsCheckedViewGroup) findViewById(R.id.toViewGroup);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            checkedFriendsViewGroup.setLayoutTransition(new LayoutTransition());
        }
        // A non-removable "to" label is added as the first child, ahead of any checked-friend
        // entries the adapter places in this group.
        TextView members = new TextView(this);
        members.setTextColor(getResources().getColor(R.color.text_small_album_list));
        FriendsCheckedViewGroup.LayoutParams layoutParams = new FriendsCheckedViewGroup.LayoutParams(5, 5);
        members.setLayoutParams(layoutParams);
        members.setTextSize(15f);
        members.setText(getString(R.string.to));
        members.setBackgroundDrawable(getResources().getDrawable(R.drawable.friends_members_textview_background));
        checkedFriendsViewGroup.addView(members);
        final StickyListHeadersListView friendsListView = (StickyListHeadersListView) findViewById(R.id.listViewFriends);
        friendsListView.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard as soon as the user starts dragging the list, so search results are
        // not covered while scrolling.
        friendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    try {
                        inputMethodManager.hideSoftInputFromWindow(FriendsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    } catch (NullPointerException e){}
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        boundedLayout = (FriendsCheckedBoundedLayout) findViewById(R.id.boundedLayout);
        // The adapter owns the checked state and fills checkedFriendsViewGroup inside
        // boundedLayout as contacts are ticked.
        adapter = new AddFriendListArrayAdapter(this, R.layout.add_friends_list_row, checkedFriendsViewGroup, boundedLayout);

        friendsListView.setAdapter(adapter);

        phoneContactsRadioButton = (RadioButton) findViewById(R.id.phoneContactsRadioButton);
        midaFenUsersRadioButton = (RadioButton) findViewById(R.id.midafenUsersRadioButton);
        // Checks the phone-contacts tab before its listener is attached, so no listener runs here;
        // the list itself is filled later when contacts arrive.
        phoneContactsRadioButton.performClick();
        phoneContactsRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the search bar clears its text, which already reloads the list through
                // the watcher; the tab's own list is then set explicitly and highlighting removed.
                if (getSupportActionBar().getCustomView().isShown()) {
                    hideSearchBar();
                }
                Crashlytics.log(Log.DEBUG, "FriendsActivity", "adapterSetContacts: contacts: " + contacts.size());
                adapterSetContacts(contacts);
                adapter.highlightSearchingText("");

            }
        });

        midaFenUsersRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportActionBar().getCustomView().isShown()) {
                    hideSearchBar();
                }
                // An empty search text matches every entry, so this yields all loaded MidaFen
                // users.
                List<PhoneContactDisplayData> midafenContacts = getSearchContacts(contacts,"",true);
                Crashlytics.log(Log.DEBUG, "FriendsActivity", "adapterSetContacts: midafenContacts: " + midafenContacts.size());


                adapterSetContacts(midafenContacts);
                adapter.highlightSearchingText("");
            }
        });
        // Restores checked contacts and the height of the checked-friends area from the values
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            super.onRestoreInstanceState(savedInstanceState);
            int lineHeight = savedInstanceState.getInt("invitedFriendsLineHeight");
            // Allows two and a half lines of checked friends plus a small margin, e.g. a saved
            // line height of 40 gives (int)(100.0) + 3 = 103.
            boundedLayout.setBoundedHeight((int) (lineHeight * 2.5) + 3);
            MidaFenApplication app = (MidaFenApplication) getApplication();

            ArrayList<PhoneContact> checkedContacts = (ArrayList<PhoneContact>) app.retrieveContainer(savedInstanceState.getParcelable("phone_contacts"));
            adapter.setCheckedContacts(checkedContacts);
        }
    }

    /**
     * Returns matching entries in input order. Names match case-insensitively, but phone numbers
     * are matched against the raw search text. An empty search text matches every entry. A
     * MidaFen user is an entry that has finished loading and has a user id.
     */
    private static ArrayList<PhoneContactDisplayData> getSearchContacts(ArrayList<PhoneContactDisplayData> contacts, String searchText, boolean onlyMidaFenUsers ) {
        ArrayList<PhoneContactDisplayData> result = new ArrayList<PhoneContactDisplayData>();

        for (PhoneContactDisplayData p : contacts) {
            String fullName = p.getPhoneContact().getFullName().toLowerCase();
            String searchTextLowerCase = searchText.toLowerCase();
            String phoneNumber = p.getPhoneContact().getPhoneNumber();
            boolean isMidaFenUser = !p.isLoading() && p.getUserId() != null;

            // For example, the text "Ann" matches the name "Joanne" after lowercasing, and "555"
            // matches any number containing those digits as typed.
            if (fullName.contains(searchTextLowerCase) || phoneNumber.contains(searchText)) {
                if (onlyMidaFenUsers) {
                    if (isMidaFenUser)
                        result.add(p);            } else
                    result.add(p);            }
        }

        return result;
    }

    /**
     * Replaces the adapter's whole content with phoneContacts. Notifying is switched off so each
     * clear and add does not refresh the list, and the single notifyDataSetChanged at the end
     * redraws once and, per ArrayAdapter, turns notify-on-change back on.
     */
    public void adapterSetContacts(List<PhoneContactDisplayData> phoneContacts){
        adapter.setNotifyOnChange(false); //Disabling notify on change for only adding items to Adapter and make them not refreshed immediately
        adapter.clear();
        for(PhoneContactDisplayData p : phoneContacts){
            adapter.add(p);
        }
        adapter.notifyDataSetChanged();
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Non-empty text filters by name or number within the current tab; empty text shows
            // the whole tab.
            if (!editable.toString().equals("")) {
                if (searchCrossButton.getVisibility() == View.GONE) {
                    // The 39-pixel right padding makes room for the cross button; it is added only
                    // when the cross is still hidden, so repeated keystrokes do not grow it.
                    searchEditText.setPadding(searchEditText.getPaddingLeft(), searchEditText.getPaddingTop(), searchEditText.getPaddingRight()+39, searchEditText.getPaddingBottom());
                    searchCrossButton.setVisibility(View.VISIBLE);
                    searchGlassImageView.setVisibility(View.GONE);
                }
                // The filter respects the selected tab, so searching on the MidaFen tab never
                // shows plain phone contacts.
                List<PhoneContactDisplayData> searchContacts = getSearchContacts(contacts,editable.toString(),midaFenUsersRadioButton.isChecked() );
                Crashlytics.log(Log.DEBUG, "FriendsActivity", "adapterSetContacts: searchContacts: " + searchContacts.size());
                adapterSetContacts(searchContacts);
            } else {
                if (searchGlassImageView.getVisibility() == View.GONE) {
                    // Undoes the extra padding only when switching back to the glass icon, keeping
                    // the padding balanced with the increase above.
                    searchEditText.setPadding(searchEditText.getPaddingLeft(), searchEditText.getPaddingTop(), searchEditText.getPaddingRight()-39, searchEditText.getPaddingBottom());
                    searchGlassImageView.setVisibility(View.VISIBLE);
                    searchCrossButton.setVisibility(View.GONE);
                }
                if (midaFenUsersRadioButton.isChecked()) {
                    List<PhoneContactDisplayData> midafenContacts = getSearchContacts(contacts,"",true);
                    Crashlytics.log(Log.DEBUG, "FriendsActivity", "adapterSetContacts: empty search midafenContacts: " + midafenContacts.size());
                    adapterSetContacts(midafenContacts);
                } else {
                    Crashlytics.log(Log.DEBUG, "FriendsActivity", "adapterSetContacts: empty search contacts: " + contacts.size());
                    adapterSetContacts(contacts);
                }
            }
            // Runs for both branches, so clearing the text also removes highlighting.
            adapter.highlightSearchingText(editable.toString());
        }

    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Leaving the search item out while searching means supportInvalidateOptionsMenu toggles
        // its visibility whenever isSearchEnabled changes.
        if (!isSearchEnabled){
            menu.add(0, MENU_ITEM_ID_SEARCH, 0, getString(R.string.search)).setIcon(R.drawable.ic_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(0,MENU_ITEM_ID_DONE,0, getString(R.string.done)).setIcon(R.drawable.ic_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Closes the search bar: clearing the text lets the watcher restore the tab's full list, the
     * custom view and icon are reset, and the menu is rebuilt so the search item returns.
     */
    private void hideSearchBar() {
        isSearchEnabled = false;
        searchEditText.setText("");
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setIcon(R.drawable.midafen_title);
        supportInvalidateOptionsMenu();
        try {
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        } catch (NullPointerException nullEx){}
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_ID_SEARCH:
                // Opens the search bar, swaps the icon, rebuilds the menu without the search item
                // and focuses the field with the keyboard shown.
                isSearchEnabled = true;
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setIcon(R.drawable.ic_midafen_short);
                supportInvalidateOptionsMenu();
                searchEditText.setFocusable(true);
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                break;
            case MENU_ITEM_ID_DONE:
                Intent resultData = new Intent();
                // Copies the adapter's checked contacts; a non-empty list is returned with
                // RESULT_OK through the application's container, an empty one as RESULT_CANCELED
                // without data.
                ArrayList<PhoneContact> checkedContacts = new ArrayList<PhoneContact>(adapter.getCheckedContacts());
                if (!checkedContacts.isEmpty()) {
                    resultData.putExtra("phone_contacts", ((MidaFenApplication) getApplication()).storeContainer(checkedContacts));
                    setResult(RESULT_OK, resultData);
                } else setResult(RESULT_CANCELED);
                finish();
                break;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes an open search bar first and only leaves the activity when no search
                // is showing.
                if (getSupportActionBar().getCustomView().isShown())
                    hideSearchBar();
                else
                    finish();
                break;
        }
        // Every case still falls through to the superclass handler, whose return value is used.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The activity receives contact updates only between onStart and onStop, so updates while it
     * is not visible are not applied.
     */
    @Override
    protected void onStart() {
        super.onStart();

        MidaFenApplication app = (MidaFenApplication) getApplication();
        PhoneContactsManager phoneContactsManager = app.getPhoneContactsManager();
        phoneContactsManager.setListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        MidaFenApplication app = (MidaFenApplication) getApplication();
        PhoneContactsManager phoneContactsManager = app.getPhoneContactsManager();
        phoneContactsManager.unsetListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checked contacts go into the application's container and only the returned handle is
        // put in the bundle; the line height lets onCreate size the checked-friends area before
        // layout.
        ArrayList<PhoneContact> checkedContacts = new ArrayList<PhoneContact>(adapter.getCheckedContacts());
        outState.putParcelable("phone_contacts", ((MidaFenApplication)getApplication()).storeContainer(checkedContacts));
        outState.putInt("invitedFriendsLineHeight",checkedFriendsViewGroup.getLineHeight());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back while searching closes the search bar and is consumed; otherwise the default back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSearchEnabled) {
                isSearchEnabled = false;
                searchEditText.setText("");
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setIcon(R.drawable.midafen_title);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                supportInvalidateOptionsMenu();
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Sorts the incoming list in place on the calling thread, then on the UI thread copies it into
     * contacts and reapplies the current search text and tab through the watcher.
     */
    @Override
    public void phoneContactsUpdated(final com.midafen.shotvibelib.ArrayList<PhoneContactDisplayData> phoneContacts) {
        Collections.sort(phoneContacts, new Comparator<PhoneContactDisplayData>() {
            @Override
            public int compare(PhoneContactDisplayData contactData1, PhoneContactDisplayData contactData2) {

                // Orders by name ignoring case, then by phone number for ties, e.g. "anna" and
                // "Anna" are ordered by their numbers.
                int nameComparison = contactData1.getPhoneContact().getFullName().compareToIgnoreCase(contactData2.getPhoneContact().getFullName());
                if (nameComparison == 0) {
                    nameComparison = contactData1.getPhoneContact().getPhoneNumber().compareTo(contactData2.getPhoneContact().getPhoneNumber());
                }
                return nameComparison;

            }});
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copying into a new list means later changes to the manager's list object do not
                // reach the list the adapter filters from.
                contacts = new ArrayList<PhoneContactDisplayData>(phoneContacts);
                searchWatcher.afterTextChanged(searchEditText.getText());
            }
        });

    }
}
