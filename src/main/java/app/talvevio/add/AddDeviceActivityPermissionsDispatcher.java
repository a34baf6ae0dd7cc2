/*
 * Gates two AddDeviceActivity actions behind runtime permissions. Opening the watch ID scan screen
 * needs the camera permission, and checking the watch number needs permission to send SMS. Each
 * entry method runs its action at once if the permission is already held. Otherwise it either
 * hands the activity a request object so it can show a rationale, or asks the system directly. The
 * activity must forward its permission results to onRequestPermissionsResult, which matches the
 * request code and then runs the action or reports a lasting denial. The SMS path keeps its
 * pending request, which carries the fragment argument, in a static field until that result
 * arrives.
 */
package app.talvevio.add;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddDeviceActivityPermissionsDispatcher {
    /**
     * Request codes 1 and 0 are how onRequestPermissionsResult tells the two results apart, so
     * they must stay distinct.
     */
    private static final int REQUEST_SHOWWATCHIDSCANFRAGMENT = 1;
    private static final String[] PERMISSION_SHOWWATCHIDSCANFRAGMENT = {android.Manifest.permission.CAMERA};
    private static final int REQUEST_CHECKNUMBER = 0;
    private static final String[] PERMISSION_CHECKNUMBER = {android.Manifest.permission.SEND_SMS};
    /**
     * Holds the SMS request from checkNumberWithPermissionCheck until the matching result, so the
     * fragment argument is still there when permission is granted; it is reset to null after every
     * SMS result, granted or denied.
     */
    private static GrantableRequest PENDING_CHECKNUMBER;

    private AddDeviceActivityPermissionsDispatcher() {
    }

    static void showWatchIdScanFragmentWithPermissionCheck(AddDeviceActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT)) {
            target.showWatchIdScanFragment();
        } else {
            // A rationale is shown only when the system reports an earlier denial without "don't
            // ask again"; the activity later calls proceed on the request object to ask once more.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT)) {
                target.showRationaleForCamera(new AddDeviceActivityShowWatchIdScanFragmentPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT, REQUEST_SHOWWATCHIDSCANFRAGMENT);
            }
        }
    }

    static void checkNumberWithPermissionCheck(AddDeviceActivity target, CheckNumberFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKNUMBER)) {
            target.checkNumber(fragment);
        } else {
            // Stored before the branch so that both the rationale path and the direct request
            // leave a pending request for the result handler to grant.
            PENDING_CHECKNUMBER = new AddDeviceActivityCheckNumberPermissionRequest(target, fragment);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKNUMBER)) {
                target.showRationaleForSms(PENDING_CHECKNUMBER);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKNUMBER, REQUEST_CHECKNUMBER);
            }
        }
    }

    static void onRequestPermissionsResult(AddDeviceActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWWATCHIDSCANFRAGMENT:
                // No pending object is kept for the camera path, because showWatchIdScanFragment
                // takes no arguments and can be called directly on grant.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showWatchIdScanFragment();
                } else {
                    // After a denial, a false rationale flag means the user chose not to be asked
                    // again, so the activity is told to explain that rather than asking again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT)) {
                        target.showNeverAskForCamera();
                    }
                }
                break;
            case REQUEST_CHECKNUMBER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Guarded because the static field can already be null when no SMS request is
                    // pending.
                    if (PENDING_CHECKNUMBER != null) {
                        PENDING_CHECKNUMBER.grant();
                    }
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKNUMBER)) {
                        target.showNeverAskForSms();
                    }
                }
                PENDING_CHECKNUMBER = null;
                break;
            default:
                break;
        }
    }

    private static final class AddDeviceActivityShowWatchIdScanFragmentPermissionRequest implements PermissionRequest {
        /**
         * Weak reference so a rationale dialog holding this request does not keep a destroyed
         * activity alive; proceed then does nothing.
         */
        private final WeakReference<AddDeviceActivity> weakTarget;

        private AddDeviceActivityShowWatchIdScanFragmentPermissionRequest(AddDeviceActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            AddDeviceActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWWATCHIDSCANFRAGMENT, REQUEST_SHOWWATCHIDSCANFRAGMENT);
        }

        /**
         * Cancelling from the rationale does nothing, so the scan screen simply stays closed.
         */
        public void cancel() {
        }
    }

    private static final class AddDeviceActivityCheckNumberPermissionRequest implements GrantableRequest {
        private final WeakReference<AddDeviceActivity> weakTarget;
        /**
         * The fragment is held strongly, unlike the activity, so grant can pass it back to
         * checkNumber.
         */
        private final CheckNumberFragment mCheckNumberFragment;

        private AddDeviceActivityCheckNumberPermissionRequest(AddDeviceActivity target, CheckNumberFragment fragment) {
            this.weakTarget = new WeakReference<>(target);
            mCheckNumberFragment = fragment;
        }

        @Override
        public void proceed() {
            AddDeviceActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKNUMBER, REQUEST_CHECKNUMBER);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            // Reached from onRequestPermissionsResult after SMS permission is granted; it skips
            // the call if the activity has already been collected.
            AddDeviceActivity target = weakTarget.get();
            if (target == null) return;
            target.checkNumber(mCheckNumberFragment);
        }
    }
}
