package app.talvevio.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

public class BatteryOpt {

    /**
     * Finds out if Doze is enabled and if the application is ignoring battery optimization
     */
    public static boolean isEnabled(Context context) {
        boolean enabled = false;
        // Below API 23 there is no battery-optimization whitelist, so the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();

            if (pm != null) {
                // True means the package is still subject to battery optimization.
                if (!pm.isIgnoringBatteryOptimizations(packageName))
                    enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Request to the user to exclude the application from battery optimization and let it run in background
     */
    public static void setDontOptimize(Context context) {
        Intent intent = new Intent();
        String packageName = context.getPackageName();

        // This action exists only from API 23, the same bound isEnabled checks.
        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }
}
