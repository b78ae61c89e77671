/*
 * Platform access to the device address book. getDevicePhoneContacts returns the current
 * PhoneContact list, and a registered listener is told of changes until the same object is
 * unregistered.
 */
package com.midafen.shotvibelib;

public interface DevicePhoneContactsLib {
	public interface DeviceAddressBookListener {
		void deviceAddressBookChanged();
	}

	void registerDeviceAddressBookListener(
			DeviceAddressBookListener deviceAddressBookListener);

	void unregisterDeviceAddressBookListener(
			DeviceAddressBookListener deviceAddressBookListener);

	ArrayList<PhoneContact> getDevicePhoneContacts();
}
