package com.midafen.midafen;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.midafen.shotvibelib.PhoneContact;
import com.midafen.stubserver.MidaFenStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
    // FriendsActivity's private menu id
    private static final int DONE_ITEM = 1;

    private static MidaFenStubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void usersAreMarkedAndTheCheckedContactsComeBackAsChipsAndResult() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        TestSupport.register(sServer, "2025550342");
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550341");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, new Intent(app, FriendsActivity.class)).setup().get();
        final ListView list = (ListView) friends.findViewById(R.id.listViewFriends);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View bob = row(list, "Bob");
                return bob != null && bob.findViewById(R.id.midaFenUserIcon).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, row(list, "Carol").findViewById(R.id.midaFenUserIcon).getVisibility());
        friends.findViewById(R.id.midafenUsersRadioButton).performClick();
        assertEquals(1, list.getAdapter().getCount());
        friends.findViewById(R.id.phoneContactsRadioButton).performClick();
        assertEquals(2, list.getAdapter().getCount());

        ViewGroup chips = (ViewGroup) friends.findViewById(R.id.toViewGroup);
        row(list, "Carol").performClick();
        row(list, "Bob").performClick();
        assertEquals(3, chips.getChildCount());
        assertEquals("Carol", ((TextView) chips.getChildAt(1)).getText().toString());
        chips.getChildAt(1).performClick();
        assertEquals(2, chips.getChildCount());
        assertEquals("Bob", ((TextView) chips.getChildAt(1)).getText().toString());

        friends.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, DONE_ITEM, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());
        MidaFenApplication.Container container = shadowOf(friends).getResultIntent().getParcelableExtra("phone_contacts");
        assertEquals(Collections.singletonList(new PhoneContact("Bob", "2025550342")), app.retrieveContainer(container));
    }

    /**
     * The clickable row showing the name, or null while it is not shown.
     */
    private static View row(ListView list, String name) {
        View view = TestSupport.findView(list, TextView.class, name);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The device address book: Bob, a MidaFen user, and Carol.
     */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
            cursor.addRow(new Object[] { "Carol", "2025550343" });
            cursor.addRow(new Object[] { "Bob", "2025550342" });
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
