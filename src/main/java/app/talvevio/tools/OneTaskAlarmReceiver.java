package app.talvevio.tools;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.talvevio.prefs.ImportTrayPreferences;

public class OneTaskAlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Handles the "cancel_update" extra from the update later notification.
     * @param context   the Context
     * @param intent    an Intent that may carry the "cancel_update" extra
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ImportTrayPreferences mPrefs = new ImportTrayPreferences(context);

        if (intent.getBooleanExtra("cancel_update", false)) {
            intent.removeExtra("cancel_update");
            mPrefs.put("updateLater", true);

            NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) notificationManager.cancel(NotificationID.UPDATE_APP_ID);
        }
    }
}
