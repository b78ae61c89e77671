/*
 * Drives adding a member from start to finish. It installs an address-book contact, logs in and
 * opens a new album, starts FriendsActivity from the add button, picks the contact and presses
 * Done. It then hands the result back to the album through a parcel and checks on the server that
 * the contact became the second member with an SMS invite.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.AlbumMember;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddMembersTest extends ServerTest {
    // FriendsActivity's private menu id
    private static final int DONE_ITEM = 1;

    @Test
    public void theContactChosenInFriendsIsAddedToTheAlbum() throws Exception {
        // The contact is installed before login and before FriendsActivity starts, so the friends
        // list can include it.
        TestSupport.AddressBook.install("Carol", "2025550153");
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550151");
        final MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        final long albumId = api.createNewBlankAlbum("Family").getId();
        final AlbumActivity album = TestSupport.openAlbum(albumId, "Family");

        album.findViewById(R.id.addFriendsButton).performClick();
        ShadowActivity.IntentForResult friendsStart = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(FriendsActivity.class.getName(), friendsStart.intent.getComponent().getClassName());
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, friendsStart.intent).setup().get();
        final ListView list = (ListView) friends.findViewById(R.id.listViewFriends);
        // The friends list fills asynchronously, so the test polls until a "Carol" text view
        // exists.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.findView(list, TextView.class, "Carol") != null;
            }
        });
        View row = TestSupport.findView(list, TextView.class, "Carol");
        // The click listener sits on an ancestor of the text view, so the loop climbs parents
        // until it finds one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        friends.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, DONE_ITEM, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());

        // The result intent goes through a parcel so its extras are marshalled as between real
        // activities. The original start intent is passed so the result matches that request.
        shadowOf(album).receiveResult(friendsStart.intent, Activity.RESULT_OK, parcelled(shadowOf(friends).getResultIntent()));
        final ListView members = (ListView) album.findViewById(R.id.albumMembersListView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows means the creator plus Carol.
                return members.getCount() == 2;
            }
        });
        AlbumContents contents = api.getAlbumContents(albumId);
        AlbumMember added = contents.getMembers().get(1);
        assertEquals("Carol", added.getUser().getMemberNickname());
        // Carol exists only in the address book, so her status shows an SMS invite.
        assertEquals(AlbumMember.InviteStatus.SMS_SENT, added.getInviteStatus());
    }

    /**
     * The intent as the system hands it between activities.
     */
    private static Intent parcelled(Intent intent) {
        // The data position is rewound to 0 after writing so the reader starts at the first byte.
        // The parcel is recycled in the finally block after the copy is built.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
