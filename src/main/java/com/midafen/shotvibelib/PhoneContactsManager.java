/*
 * Reads the device contacts, skips those without a number and delivers them to the single
 * listener. It then asks the server about numbers not yet cached and delivers again. setListener
 * registers the address-book listener only when the listener goes from unset to set, and
 * unsetListener unregisters it only when the listener goes from set to unset, so it is registered
 * at most once. Every load runs on its own background thread, and mLoadLock makes loads run one
 * after another. mLock guards the listener and the cache, and it is never held during a server
 * call.
 */
package com.midafen.shotvibelib;

import java.util.HashMap;

/*
 * Delivers the device's contacts to a listener, first at once (numbers not
 * yet looked up are marked loading), then again once the server has told
 * which numbers belong to users. Lookups are cached by phone number. While a
 * listener is set, changes to the address book cause a reload.
 */
public class PhoneContactsManager {
	private static final String TAG = "PhoneContactsManager";

	public interface Listener {
		// May be called from any thread; the list belongs to the listener
		void phoneContactsUpdated(ArrayList<PhoneContactDisplayData> phoneContacts);
	}

	private final DevicePhoneContactsLib mDevicePhoneContactsLib;
	private final MidaFenAPI mMidaFenAPI;

	private final Object mLock = new Object();
	/**
	 * While null, load returns at once and deliver hands nothing out.
	 */
	private Listener mListener = null;

	// Looked up phone number -> result (the contact in it is the one first looked up)
	private final HashMap<String, PhoneContactDisplayData> mCache = new HashMap<String, PhoneContactDisplayData>();

	// Loads run one at a time
	private final Object mLoadLock = new Object();

	private final DevicePhoneContactsLib.DeviceAddressBookListener mAddressBookListener = new DevicePhoneContactsLib.DeviceAddressBookListener() {
		@Override
		public void deviceAddressBookChanged() {
			startLoad();
		}
	};

	public PhoneContactsManager(DevicePhoneContactsLib devicePhoneContactsLib, MidaFenAPI midaFenAPI) {
		mDevicePhoneContactsLib = devicePhoneContactsLib;
		mMidaFenAPI = midaFenAPI;
	}

	/**
	 * Replacing one listener with another keeps the single address-book registration and only
	 * starts a reload for the new listener.
	 */
	public void setListener(Listener listener) {
		boolean wasSet;
		synchronized (mLock) {
			wasSet = mListener != null;
			mListener = listener;
		}
		if (!wasSet) {
			mDevicePhoneContactsLib.registerDeviceAddressBookListener(mAddressBookListener);
		}
		startLoad();
	}

	public void unsetListener() {
		boolean wasSet;
		synchronized (mLock) {
			wasSet = mListener != null;
			mListener = null;
		}
		if (wasSet) {
			mDevicePhoneContactsLib.unregisterDeviceAddressBookListener(mAddressBookListener);
		}
	}

	/**
	 * Each call spawns a thread; loads that wait behind mLoadLock each read the address book
	 * afresh when they run.
	 */
	private void startLoad() {
		ThreadUtil.runInBackgroundThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				synchronized (mLoadLock) {
					load();
				}
			}
		});
	}

	private void load() {
		// A load queued before unsetListener ends here without reading contacts.
		if (getListener() == null) {
			return;
		}

		// Contacts without a name are shown with their number as the name
		ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
		for (PhoneContact c : mDevicePhoneContactsLib.getDevicePhoneContacts()) {
			String number = c.getPhoneNumber();
			if (number == null || number.trim().length() == 0) {
				continue;
			}
			String name = c.getFullName();
			if (name == null || name.trim().length() == 0) {
				// For example, a nameless contact with number "12345" becomes the pair ("12345",
				// "12345").
				contacts.add(new PhoneContact(number, number));
			} else {
				contacts.add(c);
			}
		}

		// The numbers not looked up yet
		ArrayList<PhoneContact> pending = new ArrayList<PhoneContact>();
		HashMap<String, PhoneContact> pendingNumbers = new HashMap<String, PhoneContact>();
		synchronized (mLock) {
			for (PhoneContact c : contacts) {
				// pendingNumbers keeps a number shared by two contacts from being sent twice; only
				// the first such contact goes to the server.
				if (!mCache.containsKey(c.getPhoneNumber()) && !pendingNumbers.containsKey(c.getPhoneNumber())) {
					pendingNumbers.put(c.getPhoneNumber(), c);
					pending.add(c);
				}
			}
		}

		// The first delivery comes before any network call: cached numbers show their results and
		// the rest show loading.
		deliver(contacts);

		if (pending.isEmpty()) {
			return;
		}

		AuthData authData = mMidaFenAPI.getAuthData();
		if (authData == null) {
			Log.w(TAG, "Not logged in; phone numbers not looked up");
			return;
		}

		ArrayList<PhoneContactDisplayData> results;
		try {
			results = mMidaFenAPI.getPhoneContactsDetails(pending, authData.getDefaultCountryCode());
		} catch (APIException e) {
			// The contacts stay loading until the next load
			Log.e(TAG, "Phone number lookup failed: " + e.getTechnicalMessage());
			return;
		}

		synchronized (mLock) {
			for (PhoneContactDisplayData d : results) {
				// Results are keyed by the number inside the returned contact, and deliver looks
				// them up by each device contact's number.
				mCache.put(d.getPhoneContact().getPhoneNumber(), d);
			}
		}

		// The same contacts are delivered a second time, now showing the lookup results.
		deliver(contacts);
	}

	private Listener getListener() {
		synchronized (mLock) {
			return mListener;
		}
	}

	/*
	 * Builds a fresh list from the cache and hands it to the listener
	 */
	private void deliver(ArrayList<PhoneContact> contacts) {
		// Each row pairs the current contact with the cached user data, so a renamed contact shows
		// its new name without a new lookup.
		ArrayList<PhoneContactDisplayData> list = new ArrayList<PhoneContactDisplayData>(contacts.size());
		Listener listener;
		synchronized (mLock) {
			listener = mListener;
			for (PhoneContact c : contacts) {
				PhoneContactDisplayData cached = mCache.get(c.getPhoneNumber());
				if (cached == null) {
					list.add(new PhoneContactDisplayData(c, true, null, null));
				} else {
					list.add(new PhoneContactDisplayData(c, false, cached.getUserId(), cached.getAvatarUrl()));
				}
			}
		}
		if (listener != null) {
			listener.phoneContactsUpdated(list);
		}
	}
}
