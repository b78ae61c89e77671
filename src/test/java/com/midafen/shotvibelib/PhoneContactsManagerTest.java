/*
 * Runs PhoneContactsManager over a fake address book and the test server. Setting a listener makes
 * it deliver the contacts first as loading placeholders, then with registered users resolved. An
 * address book change redelivers at once from the numbers already looked up, and unsetting the
 * listener unregisters from the device.
 */
package com.midafen.shotvibelib;

import com.midafen.midafen.AndroidHTTPLib;
import com.midafen.midafen.ServerTest;
import com.midafen.midafen.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsManagerTest extends ServerTest {
    /**
     * A fixed address book of two contacts, one matching a registered user and one not. It keeps
     * the registered listener so the test can fire a change itself.
     */
    private static class TwoContacts implements DevicePhoneContactsLib {
        volatile DeviceAddressBookListener mListener;

        @Override
        public void registerDeviceAddressBookListener(DeviceAddressBookListener deviceAddressBookListener) {
            mListener = deviceAddressBookListener;
        }

        @Override
        public void unregisterDeviceAddressBookListener(DeviceAddressBookListener deviceAddressBookListener) {
            // Clears only for the same listener, so the test can see that unsetListener passed
            // back the one it registered.
            if (mListener == deviceAddressBookListener) {
                mListener = null;
            }
        }

        @Override
        public ArrayList<PhoneContact> getDevicePhoneContacts() {
            ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
            // This number is formatted differently from the one the friend registered with, so the
            // match has to ignore formatting.
            contacts.add(new PhoneContact("Friend", "(202) 555-0161"));
            contacts.add(new PhoneContact("Stranger", "2025550169"));
            return contacts;
        }
    }

    @Test
    public void contactsComeLoadingThenWithTheRegisteredUser() throws Exception {
        AuthData friend = TestSupport.register(sServer, "2025550161");
        // The friend uploads an avatar so the resolved contact can be checked for the returned
        // URL.
        File avatar = TestSupport.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg"));
        String avatarUrl = new MidaFenAPI(new AndroidHTTPLib(), new NetworkStatusManager(), friend)
                .uploadUserAvatar(friend.getUserId(), avatar.getPath());

        TwoContacts device = new TwoContacts();
        // The manager is logged in as a different user from the friend.
        PhoneContactsManager manager = new PhoneContactsManager(device,
                new MidaFenAPI(new AndroidHTTPLib(), new NetworkStatusManager(), TestSupport.register(sServer, "2025550160")));
        final List<ArrayList<PhoneContactDisplayData>> deliveries =
                Collections.synchronizedList(new java.util.ArrayList<ArrayList<PhoneContactDisplayData>>());
        manager.setListener(new PhoneContactsManager.Listener() {
            @Override
            public void phoneContactsUpdated(ArrayList<PhoneContactDisplayData> phoneContacts) {
                deliveries.add(phoneContacts);
            }
        });
        // Setting the listener alone starts the work. Exactly two deliveries are awaited: the
        // placeholder list and the resolved one.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deliveries.size() == 2;
            }
        });

        for (PhoneContactDisplayData contact : deliveries.get(0)) {
            assertTrue(contact.isLoading());
            assertNull(contact.getUserId());
        }
        // Contacts keep the device order, with Friend first and Stranger second.
        PhoneContactDisplayData registered = deliveries.get(1).get(0);
        assertEquals("Friend", registered.getPhoneContact().getFullName());
        assertFalse(registered.isLoading());
        assertEquals(Long.valueOf(friend.getUserId()), registered.getUserId());
        assertEquals(avatarUrl, registered.getAvatarUrl());
        PhoneContactDisplayData stranger = deliveries.get(1).get(1);
        assertFalse(stranger.isLoading());
        // The unregistered number is resolved too, just with no user id.
        assertNull(stranger.getUserId());

        // A change in the address book is delivered from the looked-up numbers at once
        device.mListener.deviceAddressBookChanged();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deliveries.size() == 3;
            }
        });
        assertFalse(deliveries.get(2).get(0).isLoading());
        assertEquals(Long.valueOf(friend.getUserId()), deliveries.get(2).get(0).getUserId());

        manager.unsetListener();
        // unsetListener must also unregister from the device address book.
        assertNull(device.mListener);
    }
}
