/*
 * Stand-in for Crashlytics: log lines go to logcat (android.util.Log), where a crash report
 * would have picked them up. Needs no initialisation.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
