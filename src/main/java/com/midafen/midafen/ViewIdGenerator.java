/*
 * Hands out view ids, calling View.generateViewId on API 17 and later and using a process-wide
 * AtomicInteger counter on older versions.
 */
package com.midafen.midafen;

import android.annotation.SuppressLint;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public final class ViewIdGenerator {
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/*
	 * A backport of the View.generateViewId() method, which was introduced in
	 * API Level 17. Below that level the ids are generated locally
	 */
	@SuppressLint("NewApi")
	public static int generateViewId() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    for (;;) {
		        final int result = sNextGeneratedId.get();
		        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
		        int newValue = result + 1;
		        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.

		        // If another thread changed the counter between get and compareAndSet, the loop
		        // retries, so two callers never get the same value before a wrap. Example: a
		        // counter at 0x00FFFFFF returns that value and resets to 1.
		        if (sNextGeneratedId.compareAndSet(result, newValue)) {
		            return result;
		        }
		    }
		} else {
			return View.generateViewId();
		}
	}

	private ViewIdGenerator() {
		// No instances
	}
}
