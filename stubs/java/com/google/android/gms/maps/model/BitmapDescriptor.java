package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

// Stand-in for Google Play services maps: a marker image, given as a drawable resource or a bitmap.
public class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
