package app.talvevio.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the app holds the runtime permissions its jobs need.
 */
public final class Permissions {

    public static boolean phoneGranted(Context context) {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    // fine or coarse location
    public static boolean locationGranted(Context context) {
        // Coarse location alone is enough to count as granted.
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean smsGranted(Context context) {
        return granted(context, Manifest.permission.SEND_SMS);
    }

    public static boolean storageGranted(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean granted(Context context, String permission) {
        // ContextCompat performs the check on every API level.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
