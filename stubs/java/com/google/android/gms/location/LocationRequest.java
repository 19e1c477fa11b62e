package com.google.android.gms.location;

// Stand-in for Google Play services location: how often and how precisely to ask for locations.
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval;

    /**
     * Priority and interval start at 0 here; the real request starts at balanced power with a
     * one-hour interval.
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }
}
