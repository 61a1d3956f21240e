/*
 * Stand-in for the BugSense crash reporting service, which is not served: a session start is only
 * logged.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSense", "crash reporting stand-in session started");
    }
}
