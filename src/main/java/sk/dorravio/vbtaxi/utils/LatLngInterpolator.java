package sk.dorravio.vbtaxi.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Position between a and b at fraction (0 gives a, 1 gives b).
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Plain linear blend of degrees: lat 48 to 50 at 0.25 gives 48.5. Longitudes blend as
            // numbers, so 179 and -179 at 0.5 give 0.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
