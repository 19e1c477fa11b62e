package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

// Stand-in for Google Play services location: the fused provider answers from the host's
// LocationManager. A request listens to its network and fused providers, and to GPS at high
// accuracy; it first delivers the newest last known location, if any, and stops when the client
// disconnects.
public class FusedLocationProviderApi {
    /**
     * Updates start even without a connected client; the real API throws IllegalStateException
     * when the client is not connected yet.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                }
            }
        };

        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            if (provider.equals(LocationManager.NETWORK_PROVIDER) || provider.equals(LocationManager.FUSED_PROVIDER)
                    || provider.equals(LocationManager.GPS_PROVIDER) && request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                manager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
        }

        if (newest != null) {
            final Location last = newest;
            new Handler(Looper.getMainLooper()).post(() -> forward.onLocationChanged(last));
        }
    }
}
