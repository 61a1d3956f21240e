/*
 * Stand-in for the Crashlytics core, which is not served: keys, log lines, the user and handled
 * exceptions go to the Android log instead of the crash reporting service.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public void setUserEmail(String email) {
        Log.d(TAG, "user=" + email);
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "handled exception", throwable);
    }
}
