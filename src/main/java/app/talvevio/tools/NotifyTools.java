package app.talvevio.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.talvevio.LoginRegActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The NotifyTools class holds all the methods we use when dealing with notifications.
 */
public class NotifyTools {

    /**
     * Computed once at class load: "812" followed by six year and month digits gives a nine-digit
     * number near 812 million, which fits in an int. The ID changes each month, so a location-off
     * notice posted in an earlier month is not replaced by a new one.
     */
    public static int ntfctnIdLctnOff = Integer.parseInt("812" +
            new SimpleDateFormat("yyyyMM").format(new Date()));

    /**
     * This method creates the notifications channels for the app.
     *
     * @param context The Context we want it to use.
     */
    public static void createNotificationsChannels(Context context) {
        // get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // all other notifications the app sends
        if (notificationManager != null && notificationManager.getNotificationChannel(Constants.APP_NOTIFICATIONS_CHANNEL_ID) == null) {
            // create the notification channel
            CharSequence channelName = context.getString(R.string.other_notifications_title);
            // Each channel is created only when it is missing. Once registered, the system keeps
            // its importance, sound and vibration, so changing them here has no effect where the
            // channel already exists.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(Constants.APP_NOTIFICATIONS_CHANNEL_ID, channelName, importance);
            // set the description of the notification channel
            notificationChannel.setDescription(context.getString(R.string.other_notifications_description));
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // The sound points at a raw resource in this package; null attributes leave the
            // default audio attributes.
            notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.kc_next), null);
            // register the notification channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // dangerous places notifications
        if (notificationManager != null && notificationManager.getNotificationChannel(Constants.APP_DANGEROUS_PLACES_CHANNEL_ID) == null) {
            // create the notification channel for showing dangerous places
            CharSequence channelName = context.getString(R.string.dangerous_places_notifications_title);     // this string is visible to the end-user
            // Same setup as the general channel but with its own sound.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(Constants.APP_DANGEROUS_PLACES_CHANNEL_ID, channelName, importance);
            // set the description of the notification channel
            notificationChannel.setDescription(context.getString(R.string.dangerous_places_notifications_description));
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.kc_bicycle_bell), null);
            // register the notification channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create the sending user location notification channel
        if (notificationManager != null && notificationManager.getNotificationChannel(Constants.APP_FOREGROUND_NOTIFICATIONS_CHANNEL_ID) == null) {
            // create the notification channel
            CharSequence channelName = context.getString(R.string.foreground_notifications_title);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(Constants.APP_FOREGROUND_NOTIFICATIONS_CHANNEL_ID, channelName, importance);
            // set the description of the notification channel
            notificationChannel.setDescription(context.getString(R.string.foreground_notifications_description));
            // Silent channel for the ongoing foreground notice. Lights and vibration are not
            // enabled, so they stay off.
            notificationChannel.setSound(null, null);
            // register the notification channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // SoS notifications channel
        if (notificationManager != null && notificationManager.getNotificationChannel(Constants.APP_SOS_NOTIFICATIONS_CHANNEL_ID) == null) {
            // create the notification channel
            CharSequence channelName = context.getString(R.string.sos_notifications_title);
            // High importance lets SOS notices show as heads-up alerts.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(Constants.APP_SOS_NOTIFICATIONS_CHANNEL_ID, channelName, importance);
            // set the description of the notification channel
            notificationChannel.setDescription(context.getString(R.string.sos_notifications_description));
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // The red light applies only on devices with a notification LED, and only because
            // lights are enabled above.
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.kc_bicycle_bell), null);
            // register the notification channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Shows a notification letting the user know there an update is available on Google Play.
     *
     * @param context application's context.
     */
    public static void showUpdateNotification(Context context) {
        Intent marketIntent;
        try {
            // If rateIntentForUrl throws ActivityNotFoundException for the market scheme, the web
            // store page is used instead.
            marketIntent = SharedPrefsHelper.rateIntentForUrl(context, "market://details");
        } catch (ActivityNotFoundException anfe) {
            marketIntent = SharedPrefsHelper.rateIntentForUrl(context, "http://play.google.com/store/apps/details");
        }
        // pending intent to open the store page
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_ONE_SHOT);
        // broadcast to cancel the update notification
        Intent cancelIntent = new Intent(context, OneTaskAlarmReceiver.class);
        // The extra marks this broadcast as the dismiss action of the update notice.
        cancelIntent.putExtra("cancel_update", true);
        // Request code 0 with FLAG_UPDATE_CURRENT: another broadcast to the same receiver with
        // code 0 shares this PendingIntent and replaces its extras, because intent equality
        // ignores extras.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.APP_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .setContentText(context.getString(R.string.update_now_message))
                .addAction(R.drawable.ic_stat_close, context.getString(R.string.rate5stars_no), cancelPendingIntent)
                .addAction(R.drawable.ic_stat_notification_system_update, context.getString(R.string.text_download),
                        pendingActivityIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.update_now_message)))
                .setGroup("talvevio.app.notifications.key")
                .setAutoCancel(true)
                .setContentIntent(pendingActivityIntent);
        // From Android O the channel decides sound and vibration, so these builder values matter
        // only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(SharedPrefsHelper.getNotifySoundUriFromPref(context))
                    .setVibrate(SharedPrefsHelper.getNotifyVibratePref(context));
        }
        // get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // display the notification
        notificationManager.notify(NotificationID.UPDATE_APP_ID, notificationBuilder.build());
    }

    /**
     * Builds a permanent notification so we can do things in the background.
     *
     * @param context application's context.
     */
    public static Notification getForegroundNotification(Context context, String clientName) {
        // pending intent to launch the app
        Intent launchIntent = new Intent(context, LoginRegActivity.class);
        // MAIN, LAUNCHER and NEW_TASK make a tap resume an existing task the way the launcher icon
        // does.
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.APP_FOREGROUND_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setContentTitle(clientName)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setAutoCancel(false)
                .setPriority(64)
                .addAction(R.mipmap.ic_null, context.getString(R.string.open_app),
                        pendingActivityIntent)
                .setOngoing(true);
        // Only built here; nothing in this method posts it. Ongoing with autoCancel off keeps it
        // from being swiped away or dismissed on tap.
        return notificationBuilder.build();
    }

    /**
     * Shows a notification suggesting the user to add places.
     *
     * @param context application's context.
     */
    public static void showAddZonesNotification(Context context) {
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity and clears any activities above it.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.putExtra("openPlaces", true);
        // Intent equality ignores flags and extras, so the new-feature PendingIntent takes its own
        // request code to keep this openPlaces extra to this tap.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.APP_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_placeholder))
                .setColor(ContextCompat.getColor(context, R.color.kc_green))
                .setLights(Color.GREEN, 1500, 1000)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .setContentText(context.getString(R.string.scrn2_dscrptn))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.scrn2_dscrptn)))
                .setGroup("talvevio.app.notifications.key")
                .setAutoCancel(true)
                .setContentIntent(pendingActivityIntent); // sets the intent to launch when the trigger is clicked
        // Pre-O only, as in showUpdateNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(SharedPrefsHelper.getNotifySoundUriFromPref(context))
                    .setVibrate(SharedPrefsHelper.getNotifyVibratePref(context));
        }
        // get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // display the notification
        notificationManager.notify(NotificationID.ADD_ZONES, notificationBuilder.build());

    }

    /**
     * Shows a notification letting the user know that location is turned off.
     *
     * @param context application's context
     */
    public static void showLocationOffNotification(Context context) {
        // Intent to launch the location settings
        Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The same settings intent serves both the tap target and the action button below.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // build the notification to be sent
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.APP_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_stop_signal))
                .setColor(ContextCompat.getColor(context, R.color.kc_green))
                .setLights(Color.GREEN, 1500, 1000)
                .setContentTitle(context.getString(R.string.problem_snack_mssg))
                .setContentText(context.getString(R.string.gpsoff_ntfctn))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.gpsoff_ntfctn)))
                .setGroup("talvevio.app.notifications.key")
                .setAutoCancel(true)
                .setContentIntent(pendingActivityIntent) // sets the intent to launch when the trigger is clicked
                .addAction(R.drawable.ic_bug_report_black_24dp, context.getString(R.string.problems_snack_bttn),
                        pendingActivityIntent);

        // Pre-O only, as in showUpdateNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(SharedPrefsHelper.getNotifySoundUriFromPref(context))
                    .setVibrate(SharedPrefsHelper.getNotifyVibratePref(context));
        }
        // get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // display the notification
        notificationManager.notify(ntfctnIdLctnOff, notificationBuilder.build());
    }

    /**
     * Shows a notification letting the user know that the permission has not been granted.
     *
     * @param context       application's context.
     * @param notifyMessage the message to show to the user in the notification.
     */
    public static void showNeedPermissionNotification(Context context, String notifyMessage) {
        // Intent to launch the activity to the app settings
        Intent locationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // Request code 0 again, but the action and data differ from the location-off intent, so
        // each keeps its own PendingIntent.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // build the notification to send
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.APP_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_stop_signal))
                .setColor(ContextCompat.getColor(context, R.color.kc_green))
                .setLights(Color.GREEN, 1500, 1000)
                .setContentTitle(context.getString(R.string.problem_snack_mssg))
                .setContentText(notifyMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyMessage))
                .setGroup("talvevio.app.notifications.key")
                .setAutoCancel(true)
                .setContentIntent(pendingActivityIntent);

        // Pre-O only, as in showUpdateNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(SharedPrefsHelper.getNotifySoundUriFromPref(context))
                    .setVibrate(SharedPrefsHelper.getNotifyVibratePref(context));
        }
        // get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // display the notification
        notificationManager.notify(NotificationID.NEED_PERMISSION, notificationBuilder.build());
    }

    /**
     * Shows a notification letting the user know about new features
     *
     * @param context application's context
     */
    public static void showNewFeatureNotification(Context context) {

        // Read only for the pre-O sound below.
        ImportTrayPreferences store = new ImportTrayPreferences(context);

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Its own request code: the same intent as showAddZonesNotification's without the openPlaces extra.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, NotificationID.NEW_FEATURE, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.APP_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_lighthouse))
                .setColor(ContextCompat.getColor(context, R.color.kc_green))
                .setLights(Color.GREEN, 1500, 1000)
                .setContentTitle(context.getString(R.string.new_feature))
                .setContentText(context.getString(R.string.prem_feature_sms_location))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.prem_feature_sms_location)))
                .setGroup("talvevio.app.notifications.key")
                .setAutoCancel(true)
                .setContentIntent(pendingActivityIntent); // sets the intent to launch when the trigger is clicked
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Unlike the other notices, this reads the ntf_sound key directly and falls back to
            // the bundled kc_next sound.
            notificationBuilder.setSound(Uri.parse(
                    store.getString("ntf_sound",
                            "android.resource://" + context.getPackageName() + "/" + R.raw.kc_next)))
                    .setVibrate(SharedPrefsHelper.getNotifyVibratePref(context));
        }
        // get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // display the notification
        notificationManager.notify(NotificationID.NEW_FEATURE, notificationBuilder.build());
    }

    /**
     * Remove a notification letting the user know about new features
     *
     * @param context application's context
     */
    public static void removeNewFeatureNotification(Context context) {

        // get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel the notification
        if (notificationManager != null) {
            // Cancelling an ID with nothing shown does nothing.
            notificationManager.cancel(NotificationID.NEW_FEATURE);
        }

    }

}
