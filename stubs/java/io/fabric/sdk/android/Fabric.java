package io.fabric.sdk.android;

import android.content.Context;

// Stand-in for the Fabric crash-reporting service: starting its kits does nothing.
public class Fabric {
    /**
     * Returns nothing and takes any objects here; the real method accepts only kits and returns
     * the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
