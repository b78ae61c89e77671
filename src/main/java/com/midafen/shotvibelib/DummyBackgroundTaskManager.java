/*
 * No-op BackgroundTaskManager: it never calls the expiration handler, it discards notification
 * messages, and its tasks ignore reportFinished.
 */
package com.midafen.shotvibelib;

public class DummyBackgroundTaskManager implements BackgroundTaskManager {
	@Override
	public BackgroundTask beginBackgroundTask(final ExpirationHandler expirationHandler) {
		return new DummyBackgroundTask();
	}

	@Override
	public void showNotificationMessage(NotificationMessage message) {
		// Do nothing
	}

	private class DummyBackgroundTask implements BackgroundTask {
		@Override
		public void reportFinished() {
			// Do nothing
		}
	}
}
