package com.midafen.midafen;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.AlbumMember;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.stubserver.MidaFenStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddMembersTest {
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
    public void theContactChosenInFriendsIsAddedToTheAlbum() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550151");
        final MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        final long albumId = api.createNewBlankAlbum("Family").getId();
        Intent intent = new Intent(app, AlbumActivity.class).putExtra(AlbumActivity.ALBUM_ID, albumId);
        final AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Family".equals(album.getSupportActionBar().getTitle());
            }
        });

        album.findViewById(R.id.addFriendsButton).performClick();
        ShadowActivity.IntentForResult friendsStart = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(FriendsActivity.class.getName(), friendsStart.intent.getComponent().getClassName());
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, friendsStart.intent).setup().get();
        final ListView list = (ListView) friends.findViewById(R.id.listViewFriends);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.findView(list, TextView.class, "Carol") != null;
            }
        });
        View row = TestSupport.findView(list, TextView.class, "Carol");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        friends.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, DONE_ITEM, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());

        shadowOf(album).receiveResult(friendsStart.intent, Activity.RESULT_OK, parcelled(shadowOf(friends).getResultIntent()));
        final ListView members = (ListView) album.findViewById(R.id.albumMembersListView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return members.getCount() == 2;
            }
        });
        AlbumContents contents = api.getAlbumContents(albumId);
        AlbumMember added = contents.getMembers().get(1);
        assertEquals("Carol", added.getUser().getMemberNickname());
        assertEquals(AlbumMember.InviteStatus.SMS_SENT, added.getInviteStatus());
    }

    /**
     * The intent as the system hands it between activities.
     */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The device address book: Carol, who does not use MidaFen yet.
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
            cursor.addRow(new Object[] { "Carol", "2025550153" });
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
