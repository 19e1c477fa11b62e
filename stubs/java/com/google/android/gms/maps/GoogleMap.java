/*
 * Holds map state without drawing anything. Camera moves apply at once, whatever their duration.
 * Each move's callback gets onFinish and never onCancel, even when a later move replaces it,
 * unlike the real map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Google Play services maps: a map without tiles. It keeps the camera, map type,
// traffic flag, markers and polylines. A camera move takes effect at once, reports move-started
// at once and camera-idle (plus the move's callback) from the main looper, as the real map does
// once the move has ended; moves made before idle is delivered share one idle.
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTrafficEnabled;
    private boolean mMyLocationEnabled;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraIdleListener mOnCameraIdleListener;

    private final Runnable mIdle = () -> {
        if (mOnCameraIdleListener != null) mOnCameraIdleListener.onCameraIdle();
    };

    GoogleMap(Context context) {
        mContext = context;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * durationMs is ignored here, while the real map animates over that many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        mCameraPosition = new CameraPosition(update.target, Float.isNaN(update.zoom) ? mCameraPosition.zoom : update.zoom);
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        mHandler.removeCallbacks(mIdle);
        mHandler.post(mIdle);
        if (callback != null) mHandler.post(callback::onFinish);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /** The newest last known location among the host's location providers, while the layer is on. */
    public Location getMyLocation() {
        if (!mMyLocationEnabled) return null;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /**
     * getMarkers and getPolylines are extras of this stub with no counterpart on the real
     * GoogleMap; they hand out the live lists that remove() edits.
     */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }
}
