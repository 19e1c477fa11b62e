package com.google.android.gms.maps;

// Stand-in for Google Play services maps: the map's on-screen controls and gestures. The stand-in
// draws no controls and takes no gestures, so the settings change nothing.
public class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
