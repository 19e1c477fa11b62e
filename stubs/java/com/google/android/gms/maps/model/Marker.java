/*
 * Keeps position, title and icon; remove() deletes it from the list GoogleMap.getMarkers returns.
 */
package com.google.android.gms.maps.model;

import java.util.List;

// Stand-in for Google Play services maps: a marker on the map; remove() takes it off the map.
public class Marker {
    private final List<Marker> mMap;
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;

    public Marker(MarkerOptions options, List<Marker> map) {
        mMap = map;
        mPosition = options.position;
        mTitle = options.title;
        mIcon = options.icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void remove() {
        mMap.remove(this);
    }
}
