/*
 * Reads the device address book's phone numbers for the shared library and reports its changes.
 * Each registered listener gets its own ContentObserver on the contacts URI, kept in mObservers so
 * unregistering can find and detach it again. Register and unregister are synchronized on this
 * object, so the map and the resolver registrations stay paired. getDevicePhoneContacts is
 * independent of the listeners and queries the phone rows afresh on every call.
 */
package com.midafen.midafen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.midafen.shotvibelib.DevicePhoneContactsLib;
import com.midafen.shotvibelib.PhoneContact;

import java.util.HashMap;

/**
 * Reads the phone numbers of the device address book. Needs READ_CONTACTS.
 */
public class AndroidPhoneContactsLib implements DevicePhoneContactsLib {
    /**
     * The application context outlives any activity, so the observers and queries here keep no
     * activity alive.
     */
    private final Context mContext;

    /**
     * Maps each listener to its observer; at most one observer per listener.
     */
    private final HashMap<DeviceAddressBookListener, ContentObserver> mObservers = new HashMap<DeviceAddressBookListener, ContentObserver>();

    public AndroidPhoneContactsLib(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public synchronized void registerDeviceAddressBookListener(final DeviceAddressBookListener deviceAddressBookListener) {
        // A second registration of the same listener is a no-op, so one unregister always fully
        // detaches it.
        if (mObservers.containsKey(deviceAddressBookListener)) {
            return;
        }

        // With a null handler, onChange arrives on a binder thread, not the main thread, so
        // listeners must expect that.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                deviceAddressBookListener.deviceAddressBookChanged();
            }
        };
        mObservers.put(deviceAddressBookListener, observer);

        // notifyForDescendants true makes changes under any contact sub-URI fire as well.
        mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Override
    public synchronized void unregisterDeviceAddressBookListener(DeviceAddressBookListener deviceAddressBookListener) {
        // An unknown or already removed listener yields null and nothing happens.
        ContentObserver observer = mObservers.remove(deviceAddressBookListener);
        if (observer != null) {
            mContext.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * One entry per phone number. A contact without a name is named by its number.
     */
    @Override
    public com.midafen.shotvibelib.ArrayList<PhoneContact> getDevicePhoneContacts() {
        com.midafen.shotvibelib.ArrayList<PhoneContact> result = new com.midafen.shotvibelib.ArrayList<PhoneContact>();

        ContentResolver contentResolver = mContext.getContentResolver();
        // No selection and no sort order: every phone row, in provider order; a contact with two
        // numbers gives two rows.
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER },
                null,
                null,
                null);

        if (cursor == null) {
            return result;
        }

        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);

                // Blank numbers are skipped; " 555 " becomes "555".
                if (number == null || number.trim().length() == 0) {
                    continue;
                }
                number = number.trim();

                // A contact with a blank name is shown under its trimmed number.
                if (name == null || name.trim().length() == 0) {
                    name = number;
                }

                result.add(new PhoneContact(name.trim(), number));
            }
        } finally {
            cursor.close();
        }

        return result;
    }
}
