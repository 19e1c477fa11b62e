/*
 * Places a phone call from the order panel fragment only once the CALL_PHONE runtime permission is
 * held. callPhoneWithPermissionCheck calls at once if the permission is granted; otherwise it
 * stores a pending request, then either lets the fragment show a rationale or asks the system
 * directly. The fragment must forward its permission results to onRequestPermissionsResult, which
 * runs the pending call on success or reports denial, then clears the stored request.
 */
package sk.dorravio.vbtaxi.fragments;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class OrderPanelTabParametersFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_CALLPHONE = new String[]{"android.permission.CALL_PHONE"};

    private static final int REQUEST_CALLPHONE = 2;

    /**
     * Static, so it is shared by all fragment instances: a newer unanswered request replaces an
     * older one.
     */
    private static GrantableRequest PENDING_CALLPHONE;

    private OrderPanelTabParametersFragmentPermissionsDispatcher() {
    }

    static void callPhoneWithPermissionCheck(OrderPanelTabParametersFragment target, String phone) {
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_CALLPHONE)) {
            target.callPhone(phone);
        } else {
            // Stored before branching so that both the rationale path and the later system result
            // can reach the same phone number.
            PENDING_CALLPHONE = new OrderPanelTabParametersFragmentCallPhonePermissionRequest(target, phone);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
                target.showRationaleForCall(PENDING_CALLPHONE);
            } else {
                target.requestPermissions(PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
            }
        }
    }

    static void onRequestPermissionsResult(OrderPanelTabParametersFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLPHONE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Null when nothing has been stored since the last result was handled.
                    if (PENDING_CALLPHONE != null) {
                        PENDING_CALLPHONE.grant();
                    }
                } else {
                    // After a denial, no rationale means the user chose not to be asked again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
                        target.onCallNeverAskAgain();
                    } else {
                        target.onCallDenied();
                    }
                }
                // Cleared for every outcome, so a later grant cannot replay a stale number.
                PENDING_CALLPHONE = null;
                break;
        }
    }

    /**
     * Holds the fragment weakly so a waiting request does not keep it alive; each callback does
     * nothing once the fragment is gone.
     */
    private static final class OrderPanelTabParametersFragmentCallPhonePermissionRequest implements GrantableRequest {
        private final WeakReference<OrderPanelTabParametersFragment> weakTarget;

        private final String phone;

        private OrderPanelTabParametersFragmentCallPhonePermissionRequest(OrderPanelTabParametersFragment target, String phone) {
            this.weakTarget = new WeakReference<>(target);

            this.phone = phone;
        }

        @Override
        public void proceed() {
            OrderPanelTabParametersFragment target = weakTarget.get();
            if (target == null) return;
            // Reuses the same request code so the answer reaches the REQUEST_CALLPHONE case above.
            target.requestPermissions(OrderPanelTabParametersFragmentPermissionsDispatcher.PERMISSION_CALLPHONE, OrderPanelTabParametersFragmentPermissionsDispatcher.REQUEST_CALLPHONE);
        }

        @Override
        public void cancel() {
            OrderPanelTabParametersFragment target = weakTarget.get();
            if (target == null) return;
            target.onCallDenied();
        }

        @Override
        public void grant() {
            OrderPanelTabParametersFragment target = weakTarget.get();
            if (target == null) return;
            target.callPhone(phone);
        }
    }
}
