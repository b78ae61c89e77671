/*
 * An immutable name and phone number pair that is compared by value, so it can be deduplicated or
 * used as a key; both parts must be non-null, because equals and hashCode call methods on them.
 */
package com.midafen.shotvibelib;

public final class PhoneContact {
	private final String mFullName;
	private final String mPhoneNumber;

	public PhoneContact(String fullName, String phoneNumber) {
		mFullName = fullName;
		mPhoneNumber = phoneNumber;
	}

	public String getFullName() {
		return mFullName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PhoneContact)) {
			return false;
		}
		PhoneContact other = (PhoneContact) o;
		return mFullName.equals(other.mFullName) && mPhoneNumber.equals(other.mPhoneNumber);
	}

	@Override
	public int hashCode() {
		return 31 * mFullName.hashCode() + mPhoneNumber.hashCode();
	}
}
