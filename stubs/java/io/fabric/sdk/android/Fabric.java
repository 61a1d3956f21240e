/*
 * Stand-in for Fabric, the crash reporting service's start-up, which is not served: the kits it is
 * given are already working stand-ins, so it only logs the start.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "crash reporting stand-in started with " + kits.length + " kit(s)");
    }
}
