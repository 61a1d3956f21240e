/*
 * Stand-in for the Crashlytics crash reporting kit, which is not served: it holds a core that
 * writes what would be reported to the Android log. Only the members the app calls are here.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static Crashlytics sInstance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        sInstance = this;
    }

    /** The kit handed to Fabric.with, or a new one when none was. */
    public static Crashlytics getInstance() {
        return sInstance != null ? sInstance : new Crashlytics();
    }
}
