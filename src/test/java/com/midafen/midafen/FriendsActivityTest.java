/*
 * Checks FriendsActivity's contact picker against the test server. An address book of two contacts
 * is installed, one of them registered, and the list marks only the registered one with the user
 * icon. The radio buttons switch between registered users and all contacts. Clicking rows adds
 * chips to a view group whose first child is not a chip, and clicking a chip removes it. The done
 * item returns the remaining contacts wrapped in a Container that the application resolves.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.midafen.shotvibelib.PhoneContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest extends ServerTest {
    // FriendsActivity's private menu id
    private static final int DONE_ITEM = 1;

    @Test
    public void usersAreMarkedAndTheCheckedContactsComeBackAsChipsAndResult() throws Exception {
        TestSupport.AddressBook.install("Carol", "2025550343", "Bob", "2025550342");
        TestSupport.register(sServer, "2025550342");
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550341");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, new Intent(app, FriendsActivity.class)).setup().get();
        final ListView list = (ListView) friends.findViewById(R.id.listViewFriends);
        // Registered status arrives asynchronously, so this waits until Bob's row shows the icon,
        // not just until the row exists.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View bob = row(list, "Bob");
                return bob != null && bob.findViewById(R.id.midaFenUserIcon).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, row(list, "Carol").findViewById(R.id.midaFenUserIcon).getVisibility());
        friends.findViewById(R.id.midafenUsersRadioButton).performClick();
        // Filtering to registered users leaves only Bob.
        assertEquals(1, list.getAdapter().getCount());
        friends.findViewById(R.id.phoneContactsRadioButton).performClick();
        assertEquals(2, list.getAdapter().getCount());

        ViewGroup chips = (ViewGroup) friends.findViewById(R.id.toViewGroup);
        row(list, "Carol").performClick();
        row(list, "Bob").performClick();
        // Two chips, plus child 0, which is not a contact chip.
        assertEquals(3, chips.getChildCount());
        assertEquals("Carol", ((TextView) chips.getChildAt(1)).getText().toString());
        // Clicking Carol's chip removes her, so Bob moves to index 1.
        chips.getChildAt(1).performClick();
        assertEquals(2, chips.getChildCount());
        assertEquals("Bob", ((TextView) chips.getChildAt(1)).getText().toString());

        friends.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, DONE_ITEM, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());
        // The result carries a Container, not the contacts; retrieveContainer turns it back into
        // the list.
        MidaFenApplication.Container container = shadowOf(friends).getResultIntent().getParcelableExtra("phone_contacts");
        // Only Bob remains, with his number exactly as given in the address book.
        assertEquals(Collections.singletonList(new PhoneContact("Bob", "2025550342")), app.retrieveContainer(container));
    }

    /**
     * The clickable row showing the name, or null while it is not shown.
     */
    private static View row(ListView list, String name) {
        // Starts at the TextView showing the name and climbs to the nearest ancestor with a click
        // listener, the view whose click toggles the contact.
        View view = TestSupport.findView(list, TextView.class, name);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
