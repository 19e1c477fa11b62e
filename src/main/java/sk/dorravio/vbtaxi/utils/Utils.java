package sk.dorravio.vbtaxi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    /**
     * The dialog shown last and the activity it was shown on, kept so that the next call can
     * dismiss it.
     */
    private static ProgressDialog mLoading;
    private static Activity mLoadingActivity;

    /**
     * Shows a modal loading indicator on the activity, replacing any shown one; null hides it. A
     * destroyed activity has already taken its dialog down with it.
     */
    public static void toggleLoading(Activity activity) {
        // mLoadingActivity is set every time mLoading is, so it is never null here.
        if (mLoading != null && mLoading.isShowing() && !mLoadingActivity.isDestroyed()) {
            mLoading.dismiss();
        }
        mLoading = null;
        // A finishing activity gets no new dialog, so a call from it only hides the old one.
        if (activity != null && !activity.isFinishing()) {
            mLoadingActivity = activity;
            mLoading = new ProgressDialog(activity);
            // Back cannot close it; only the next call does.
            mLoading.setCancelable(false);
            mLoading.show();
        }
    }

    public static void dismissKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static float dpToPx(float dp) {
        // This uses the system density, not a context's. For example, 8 dp at density 2.0 gives 16
        // px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Distance in metres between two points.
     */
    public static float distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // distanceBetween writes the distance into results[0]; one slot is enough when no bearings
        // are wanted.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * The app's string with that name, or "" when there is none.
     */
    public static String getStringResourceByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when the app has no string with that name.
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Whether a fragment's async callback may still touch its views.
     */
    public static boolean fragmentAttached(boolean isAdded, Activity activity) {
        return isAdded && activity != null && !activity.isFinishing();
    }
}
