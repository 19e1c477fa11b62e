package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

// Stand-in for Google Play services maps: makes marker images.
public class BitmapDescriptorFactory {
    /**
     * Works before maps are initialised; the real factory throws until then.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(0, bitmap);
    }
}
