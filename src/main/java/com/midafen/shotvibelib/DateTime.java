/*
 * Immutable microsecond timestamp compared by value, so equal instants are equal and hash alike.
 */
package com.midafen.shotvibelib;

/*
 * A point in time, in microseconds since the epoch (UTC)
 */
public final class DateTime {
	private final long mTimeStamp;

	public DateTime(long timeStampMicros) {
		mTimeStamp = timeStampMicros;
	}

	public static DateTime NowUTC() {
		// Milliseconds are scaled to microseconds, so the last three digits are always zero: 1500
		// ms becomes 1500000.
		return new DateTime(System.currentTimeMillis() * 1000);
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DateTime)) {
			return false;
		}
		return mTimeStamp == ((DateTime) o).mTimeStamp;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32-bit halves together, consistent with equals.
		return (int) (mTimeStamp ^ (mTimeStamp >>> 32));
	}
}
