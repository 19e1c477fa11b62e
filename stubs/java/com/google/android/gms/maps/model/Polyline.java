package com.google.android.gms.maps.model;

import java.util.List;

// Stand-in for Google Play services maps: a line on the map; remove() takes it off the map.
public class Polyline {
    private final List<Polyline> mMap;
    private final List<LatLng> mPoints;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        mMap = map;
        mPoints = options.points;
    }

    /**
     * Returns the options' own list; the real getPoints returns a snapshot copy.
     */
    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        mMap.remove(this);
    }
}
