/*
 * Platform hook for finishing work after the app goes to the background. A caller gets a
 * BackgroundTask from beginBackgroundTask and calls reportFinished on it once state is saved. The
 * ExpirationHandler it passed in is the callback for termination arriving first.
 */
package com.midafen.shotvibelib;

public interface BackgroundTaskManager {
	public interface ExpirationHandler {
		/*
		 * Called when the app is about to be terminated. The app should cancel
		 * any uploads or do any other minimizing actions
		 */
		void onAppWillTerminate();
	}

	public interface BackgroundTask {
		/*
		 * Call this when all of the background app state has been saved to disk
		 * and the app can safely be terminated (if needed)
		 */
		void reportFinished();
	}

	/*
	 * Call this before switching to background mode, to get time to finish
	 * any background work
	 */
	BackgroundTask beginBackgroundTask(ExpirationHandler expirationHandler);

	/**
	 * The upload states that showNotificationMessage can report to the user.
	 */
	public enum NotificationMessage {
		UPLOADS_STILL_SAVING,
		UPLOADS_STILL_PROCESSING,
	}

	/*
	 * Show a notification to the user that is related to a state of the app
	 */
	void showNotificationMessage(NotificationMessage message);
}
