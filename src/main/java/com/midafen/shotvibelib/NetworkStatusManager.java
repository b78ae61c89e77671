/*
 * Keeps a bounded log of request outcomes and an online flag taken from the latest outcome.
 * logRequest is the only writer: under mLock it appends to the log, trims it and compares the
 * flag. It then calls listeners outside the lock, using a copy of the list, so a callback may
 * register or unregister listeners without conflict. registerListener adds the listener and reads
 * the flag in one lock hold, so no change can fall between the two.
 */
package com.midafen.shotvibelib;

import java.util.List;

/*
 * Keeps a log of the recent server requests and tells listeners when the
 * network goes on- or offline (judged by the last request)
 */
public class NetworkStatusManager {
	public interface Listener {
		// May be called from any thread
		void networkStatusChanged(boolean networkOnline);
	}

	public static class LogEntry {
		private final APIException mError;

		LogEntry(APIException error) {
			mError = error;
		}

		public boolean isSuccessfulRequest() {
			return mError == null;
		}

		// Null for a successful request
		public APIException getError() {
			return mError;
		}
	}

	/**
	 * When the 51st entry is added, the oldest is removed, so the log keeps only the last 50
	 * requests.
	 */
	private static final int MAX_LOG_ENTRIES = 50;

	private final Object mLock = new Object();
	private final ArrayList<LogEntry> mLog = new ArrayList<LogEntry>();
	private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
	private boolean mNetworkOnline = true;

	public NetworkStatusManager() {
	}

	/*
	 * Returns the current online state
	 */
	public boolean registerListener(Listener listener) {
		synchronized (mLock) {
			mListeners.add(listener);
			return mNetworkOnline;
		}
	}

	public void unregisterListener(Listener listener) {
		synchronized (mLock) {
			mListeners.remove(listener);
		}
	}

	/*
	 * A snapshot of the recent requests, the newest last
	 */
	public List<LogEntry> getNetworkRequestsLog() {
		synchronized (mLock) {
			return new ArrayList<LogEntry>(mLog);
		}
	}

	/*
	 * Records one request. error is null on success; an error with HTTP
	 * status 0 means the server could not be reached.
	 */
	public void logRequest(APIException error) {
		// Only an unreachable server counts as offline; an error such as HTTP 404 still counts as
		// online, since the server answered.
		boolean online = error == null || error.getHttpStatusCode() != 0;
		ArrayList<Listener> toNotify = null;
		synchronized (mLock) {
			mLog.add(new LogEntry(error));
			while (mLog.size() > MAX_LOG_ENTRIES) {
				mLog.remove(0);
			}
			// Only transitions notify, so two unreachable errors in a row call each listener once.
			if (online != mNetworkOnline) {
				mNetworkOnline = online;
				toNotify = new ArrayList<Listener>(mListeners);
			}
		}
		if (toNotify != null) {
			for (Listener l : toNotify) {
				l.networkStatusChanged(online);
			}
		}
	}
}
