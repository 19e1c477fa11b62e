package android.support.v4.view;

import android.view.VelocityTracker;

// Stand-in for the old support library's VelocityTrackerCompat, which SlidingUpPanel 3.4.0 still
// calls: the members it calls, on the platform's VelocityTracker.
public final class VelocityTrackerCompat {

    public static float getXVelocity(VelocityTracker tracker, int pointerId) { return tracker.getXVelocity(pointerId); }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) { return tracker.getYVelocity(pointerId); }
}
