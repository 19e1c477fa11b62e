package com.google.android.gms.maps;

import android.content.Context;

// Stand-in for Google Play services maps: the stand-in map needs no initialisation.
public class MapsInitializer {
    /**
     * Returns nothing here; the real method returns a status code.
     */
    public static void initialize(Context context) {
    }
}
