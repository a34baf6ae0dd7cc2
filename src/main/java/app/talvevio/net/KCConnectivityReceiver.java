/*
 * Connectivity broadcast receiver that acts only when an active network exists. It restarts the
 * app's alarms when neither KCSendService nor LocationService is running, and starts
 * BlackBoxService if "kcBboxIsOn" is enabled and that service is stopped. It then re-checks the
 * last SMS location result through SmsLocationUtils.
 */
package app.talvevio.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.talvevio.blackbox.BlackBoxService;
import app.talvevio.location.AlarmManagerUtils;
import app.talvevio.location.LocationService;
import app.talvevio.location.bysms.SmsLocationUtils;
import app.talvevio.prefs.ImportTrayPreferences;

public class KCConnectivityReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeConn = cm.getActiveNetworkInfo();
        // With no active network (for example, after a disconnect), the broadcast is ignored
        // entirely.
        if (activeConn != null) {
            final ImportTrayPreferences settings = new ImportTrayPreferences(context);

            boolean isServRunning = KCSendService.isServiceRunning(context);
            // Alarms are restarted only when both services are stopped; if either one is running,
            // nothing happens here.
            if (!isServRunning && !LocationService.isServiceRunning(context)) AlarmManagerUtils.restartAlarms(context);

            if (settings.getBoolean("kcBboxIsOn", false) &&
                    !BlackBoxService.isServiceRunning(context)) {
                // Unlike ConnChangeJob, this start has no Android-version branch and always uses
                // startService.
                context.startService(new Intent(context, BlackBoxService.class));
            }

            SmsLocationUtils.checkLastGetlSmsResult(context);
        }
    }
}
