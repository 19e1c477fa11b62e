/*
 * Routes OrderActivity's two permission-gated actions, GPS location through fine location and
 * settings initialisation through phone state, into a check-then-request flow. Each
 * WithPermissionCheck method runs the action at once if the permission is granted, shows the
 * activity's rationale with a PermissionRequest when the system advises it, and otherwise asks the
 * system. The answer comes back only through onRequestPermissionsResult, which has to be called
 * with the request code. It then runs the action or calls the matching denied or never-ask
 * handler.
 */
package sk.dorravio.vbtaxi.activities;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class OrderActivityPermissionsDispatcher {
  /**
   * These request codes match each system answer to its permission set in
   * onRequestPermissionsResult, so they must stay distinct.
   */
  private static final int REQUEST_FINDGPSLOCATION = 0;

  private static final int REQUEST_INITSETTINGS = 1;

  private static final String[] PERMISSION_FINDGPSLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final String[] PERMISSION_INITSETTINGS = new String[] {"android.permission.READ_PHONE_STATE"};

  /**
   * The private constructor prevents instances; the class holds only static entry points.
   */
  private OrderActivityPermissionsDispatcher() {
  }

  static void initSettingsWithPermissionCheck(@NonNull OrderActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITSETTINGS)) {
      target.initSettings();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITSETTINGS)) {
      target.showRationaleForPhoneState(new OrderActivityInitSettingsPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_INITSETTINGS, REQUEST_INITSETTINGS);
    }
  }

  static void findGPSLocationWithPermissionCheck(
      @NonNull OrderActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FINDGPSLOCATION)) {
      target.findGPSLocation();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FINDGPSLOCATION)) {
      target.showRationaleForLocation(new OrderActivityFindGPSLocationPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_FINDGPSLOCATION, REQUEST_FINDGPSLOCATION);
    }
  }

  static void onRequestPermissionsResult(@NonNull OrderActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FINDGPSLOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.findGPSLocation();
        } else {
          // After a denial, if a rationale is no longer advised, the user has chosen not to be
          // asked again. In that case the never-ask handler runs instead of the plain denied one.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FINDGPSLOCATION)) {
            target.showNeverAskForLocation();
          } else {
            target.showDeniedForLocation();
          }
        }
        break;
      case REQUEST_INITSETTINGS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initSettings();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITSETTINGS)) {
            target.showNeverAskForPhoneState();
          } else {
            target.showDeniedForPhoneState();
          }
        }
        break;
      // Request codes from other requests are ignored here.
      default:
        break;
    }
  }

  /**
   * Handed to the activity's rationale UI: proceed repeats the system request, and cancel treats
   * the choice as a denial. The activity is held weakly so a pending rationale does not keep it
   * alive, and both calls do nothing once it is gone.
   */
  private static final class OrderActivityFindGPSLocationPermissionRequest implements PermissionRequest {
    private final WeakReference<OrderActivity> weakTarget;

    private OrderActivityFindGPSLocationPermissionRequest(OrderActivity target) {
      this.weakTarget = new WeakReference<OrderActivity>(target);
    }

    @Override
    public void proceed() {
      OrderActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_FINDGPSLOCATION, REQUEST_FINDGPSLOCATION);
    }

    @Override
    public void cancel() {
      OrderActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }
  }

  /**
   * Works like the location request, but for the phone-state permission and its denied handler.
   */
  private static final class OrderActivityInitSettingsPermissionRequest implements PermissionRequest {
    private final WeakReference<OrderActivity> weakTarget;

    private OrderActivityInitSettingsPermissionRequest(OrderActivity target) {
      this.weakTarget = new WeakReference<OrderActivity>(target);
    }

    @Override
    public void proceed() {
      OrderActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_INITSETTINGS, REQUEST_INITSETTINGS);
    }

    @Override
    public void cancel() {
      OrderActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhoneState();
    }
  }
}
