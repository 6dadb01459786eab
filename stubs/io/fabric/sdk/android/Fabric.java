/*
 * Stand-in for Fabric (io.fabric.sdk.android, a reporting service that is not served): starting it
 * only writes the kits' names to the Android log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static final String TAG = "Fabric";

    /**
     * Fabric's with returns the Fabric instance; this one returns void.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
    }
}
