/*
 * Runs work either on the platform's main thread, through an installed executor, or on a new
 * background thread, using a Runnable type of its own.
 */
package com.midafen.shotvibelib;

import java.util.concurrent.Executor;

public final class ThreadUtil {
	private ThreadUtil() {
		// No instances
	}

	public interface Runnable {
		void run();
	}

	/**
	 * Volatile, so an executor installed on one thread is seen by every other thread.
	 */
	private static volatile Executor sMainThreadExecutor = null;

	/*
	 * The platform installs an executor that posts to its main thread
	 */
	public static void setMainThreadExecutor(Executor executor) {
		sMainThreadExecutor = executor;
	}

	public static void runInMainThread(final Runnable r) {
		Executor executor = sMainThreadExecutor;
		// Until an executor is installed, the work runs synchronously on the caller's thread.
		if (executor == null) {
			r.run();
			return;
		}
		executor.execute(new java.lang.Runnable() {
			@Override
			public void run() {
				r.run();
			}
		});
	}

	/**
	 * Starts a new thread on every call; none are pooled or limited.
	 */
	public static void runInBackgroundThread(final Runnable r) {
		Thread t = new Thread(new java.lang.Runnable() {
			@Override
			public void run() {
				r.run();
			}
		});
		t.start();
	}
}
