package app.talvevio.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

public class AlarmManagerUtils {

    /**
     * Cancels the repeating alarm that starts LocationService and sets it again, one run every
     * "intervalInMinutes" minutes (the app timeout of the settings).
     */
    public static void restartAlarms(Context context) {
        ImportTrayPreferences appPrefs = new ImportTrayPreferences(context);
        long intervalMs = appPrefs.getInt(Constants.CURR_INTERVAL_PREF, Constants.DEFAULT_INTERVAL) * 60000L;

        Intent intent = new Intent(context, LocationService.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs,
                intervalMs, pendingIntent);
    }
}
