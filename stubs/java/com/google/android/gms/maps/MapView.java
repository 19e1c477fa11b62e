package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Stand-in for Google Play services maps: a plain view holding one GoogleMap, which it hands out
// on the main looper like the real view does once its map has loaded.
public class MapView extends FrameLayout {
    private final GoogleMap mMap;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap(context);
    }

    /**
     * Does nothing here; the real view only shows its map once its lifecycle calls are forwarded.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }
}
