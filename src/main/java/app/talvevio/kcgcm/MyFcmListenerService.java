/*
 * Handles incoming Firebase data messages. The numeric status field selects an event: most become
 * a notification built from the name, zone and time fields, while others refresh stored account
 * state, restart alarms, forward a result by broadcast or open a wake-up screen. The danger flag
 * and the pending tap intents are reset on each message, set by the event branch and then consumed
 * by sendNotification, so a branch must set them before posting. SOS alerts use their own channel,
 * vibration and custom layout.
 */
package app.talvevio.kcgcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.WakeUpActivity;
import app.talvevio.location.AlarmManagerUtils;
import app.talvevio.location.bysms.SmsLocationWaitingFragment;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.NotificationID;
import app.talvevio.watchsetup.FirstSetupActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class MyFcmListenerService  extends FirebaseMessagingService {

    private static final String TAG = "GCM_SERVICE";
    /**
     * Set only for a danger-zone entry (status 2, type "1"). sendNotification reads it to choose
     * the channel, accent colour, light colour and pre-O sound and vibration.
     */
    private boolean enteringDangerZone;
    private ImportTrayPreferences mAppPrefs;
    /**
     * Tap target for the next notification after a watch was added. sendNotification takes it in
     * place of the main screen and clears it.
     */
    private Intent watchAddedIntent;
    /**
     * Tap target for a promo notice, used and cleared the same way, but only when no watch-added
     * intent is pending.
     */
    private Intent launchPremiumIntent;

    /**
     * Both notification methods post nothing unless this is true. It defaults to true when the
     * preference is unset.
     */
    private boolean isParent;
    private boolean logEnabled = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // One service instance can handle many messages, so state left by the previous message is
        // cleared here. Otherwise a stale danger flag or tap intent could carry into an unrelated
        // notification.
        enteringDangerZone = false;
        watchAddedIntent = null;
        launchPremiumIntent = null;
        mAppPrefs = new ImportTrayPreferences(getApplicationContext());
        isParent = mAppPrefs.getBoolean("isParent", true);
        logEnabled = mAppPrefs.getBoolean("adv_wr_log", true);
        boolean fgTrackingFlag = mAppPrefs.getBoolean("fgTrackingFlag", false);
        // A parent device that is not logged in drops every message. A non-parent device handles
        // messages whatever its login state.
        if(!mAppPrefs.getBoolean("isLogin", false) && isParent) return;
        // String.valueOf turns a missing status into "null", which fails this test, so absent or
        // non-numeric codes are ignored. The nine-digit limit keeps parseInt within int range:
        // "15" parses to 15, while a ten-digit value is skipped.
        if(String.valueOf(data.get("status")).matches("\\d{1,9}")) {
            String srcName, msg, eventTime;
            int codeCase = Integer.parseInt(String.valueOf(data.get("status")));
            switch (codeCase) {
                case 1: //status outofzone
                    srcName = String.valueOf(data.get("name"));
                    msg = String.valueOf(data.get("zone"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String ofs_ntfctn = String.format(getString(R.string.notification_left_zone), srcName, msg);
                    sendNotification(eventTime, ofs_ntfctn, R.mipmap.out_zone);
                    break;
                case 2: //status entertozone
                    srcName = String.valueOf(data.get("name"));
                    msg = String.valueOf(data.get("zone"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String type = String.valueOf(data.get("type"));
                    String et_ntfctn = String.format(getString(R.string.notification_enter_zone), srcName, msg);
                    // Only type "1" counts as a danger zone. The text then gains the danger label
                    // in parentheses and the siren icon is used, and the flag also routes the
                    // notice to the dangerous-places channel.
                    enteringDangerZone = type.equals("1");

                    if (enteringDangerZone) {
                        et_ntfctn = et_ntfctn + " (" + getString(R.string.danger_zone) + ")";
                    }
                    sendNotification(eventTime, et_ntfctn, enteringDangerZone ? R.mipmap.ic_siren : R.mipmap.in_zone);
                    break;
                case 3: //status  lowbat
                    srcName = String.valueOf(data.get("name"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String lb_ntfctn = String.format(getString(R.string.notification_low_battery), srcName);
                    sendNotification(eventTime, lb_ntfctn, R.mipmap.ic_low_bat);
                    break;
                case 4: // preStart tracking
                    // With foreground tracking on, alarms are left alone. This status never posts
                    // a notification.
                    if(!fgTrackingFlag) {
                        AlarmManagerUtils.restartAlarms(this);
                    }
                    break;
                case 5://inv accepted
                    srcName = String.valueOf(data.get("name"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String ic_ntfctn = String.format(getString(R.string.ntfctn_inv_accepted), srcName);
                    sendNotification(eventTime, ic_ntfctn, R.mipmap.ic_check);
                    break;
                case 6://online
                    srcName = String.valueOf(data.get("name"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String z_ntfctn = String.format(getString(R.string.ntfctn_online), srcName);
                    sendNotification(eventTime, z_ntfctn, R.mipmap.ic_check);
                    break;
                case 7://offhour
                    srcName = String.valueOf(data.get("name"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String oh_ntfctn = String.format(getString(R.string.ntfctn_off_hour), srcName);
                    sendNotification(eventTime, oh_ntfctn, R.mipmap.ic_stop_signal);
                    break;
                case 8://offday
                    srcName = String.valueOf(data.get("name"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String od_ntfctn = String.format(getString(R.string.ntfctn_off_day), srcName);
                    sendNotification(eventTime, od_ntfctn, R.mipmap.ic_stop_signal);
                    break;
                case 9://refresh premium
                    // The premium field is stored verbatim as account info before the notice and
                    // the refresh broadcast go out.
                    SharedPrefsHelper.putAccInfoPref(getApplicationContext(), String.valueOf(data.get("premium")));
                    sendNotification(getString(R.string.lifetime_sub), getString(R.string.acc_premium_ntfctn), R.mipmap.ic_confetti);
                    // Sent through the context rather than LocalBroadcastManager, carrying the
                    // rfrsh_premium extra.
                    Intent premium = new Intent("kidcontrol.updatebroadcast");
                    premium.putExtra("rfrsh_premium", true);
                    sendBroadcast(premium);
                    break;
                case 10: // SOS notice
                    String watchName = String.valueOf(data.get("name"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String sos_ntfctn = String.format(getString(R.string.ntfctn_sos_text), watchName);
                    // SOS goes through its own builder, which posts even when receiveNotification
                    // is off. Only isParent can suppress it.
                    sendSosNotification("KidControlSOS " + eventTime, sos_ntfctn);
                    break;
                case 11:
                    // Status 11 reports a newly added watch. Its name, ids and key are both
                    // broadcast and attached to the notification's tap intent.
                    SharedPrefsHelper.resetWatchWaitingTimerStart(getApplicationContext());
                    String newWatchName = String.valueOf(data.get("name"));
                    String newWatchSid = String.valueOf(data.get("sid"));
                    String newWatchOid = String.valueOf(data.get("oid"));
                    String newWatchApiKey = String.valueOf(data.get("apikey"));

                    Intent updateIntent = new Intent("kidcontrol.updatebroadcast");
                    updateIntent.putExtra("watchadded", true);
                    updateIntent.putExtra("watchName", newWatchName);
                    updateIntent.putExtra("watchKey", newWatchApiKey);
                    updateIntent.putExtra("sid", newWatchSid);
                    updateIntent.putExtra("oid", newWatchOid);
                    sendBroadcast(updateIntent);

                    // Must be set before sendNotification below, which picks it up as the tap
                    // target. If the notice is suppressed, the intent is dropped by the next
                    // message's reset.
                    watchAddedIntent = new Intent(this, FirstSetupActivity.class);

                    watchAddedIntent.putExtra("watchadded", true);
                    watchAddedIntent.putExtra("watchName", newWatchName);
                    watchAddedIntent.putExtra("watchKey", newWatchApiKey);
                    watchAddedIntent.putExtra("sid", newWatchSid);
                    watchAddedIntent.putExtra("oid", newWatchOid);

                    String wa_ntfctn = String.format(getString(R.string.add_watch_success), newWatchName);
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    sendNotification(eventTime, wa_ntfctn, R.mipmap.ic_kc_watch);
                    break;
                case 12:
                    String offHandName = String.valueOf(data.get("name"));
                    String notHoldWatch = String.format(getString(R.string.watch_not_on_hand), offHandName);
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    sendNotification(eventTime, notHoldWatch, R.mipmap.not_on_hand);
                    break;
                case 13:
                    String onHandName = String.valueOf(data.get("name"));
                    String holdWatch = String.format(getString(R.string.watch_on_hand), onHandName);
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    sendNotification(eventTime, holdWatch, R.mipmap.on_hand);
                    break;
                case 14:
                    // Parsed before the branch, so the time field is needed even when the result
                    // goes out by broadcast.
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String mName = String.valueOf(data.get("name"));
                    String mSid = String.valueOf(data.get("sid"));
                    String mOid = String.valueOf(data.get("oid"));
                    // While the waiting screen is showing, the result goes to it by broadcast and
                    // no notification is posted.
                    if(SmsLocationWaitingFragment.isWaitingVisible()) {
                        Intent intent = new Intent("smslocation_broadcast");
                        intent.putExtra("smsl_success_extra", true);
                        intent.putExtra("extraName", mName);
                        intent.putExtra("sid", mSid);
                        intent.putExtra("oid", mOid);
                        sendBroadcast(intent);
                    } else {
                        String locateByPush = String.format(getString(R.string.sms_location_success), mName);
                        sendNotification(eventTime, locateByPush, R.mipmap.ic_lighthouse);
                    }
                    break;
                case 15:
                    // Status 15 is ignored entirely while foreground tracking is on.
                    if(fgTrackingFlag) {
                        break;
                    }
                    srcName = String.valueOf(data.get("name"));
                    String time = String.valueOf(data.get("time"));
                    String place = String.valueOf(data.get("msg"));
                    String whereAmI_ntfctn = String.valueOf(data.get("title"));
                    // The notice title joins the formatted time and the message's own title: a
                    // formatted time T and title "Home" give "T, Home". The msg field becomes the
                    // body.
                    eventTime = getTimeMessage(time) +", " + whereAmI_ntfctn;

                    sendNotification(eventTime,place, R.mipmap.ic_input_message);
                    break;
                case 16:
                    SharedPrefsHelper.putAccInfoPref(getApplicationContext(), "0:null:null");
                    // falls through to the wakeup case
                case 17:// wakeup case
                    srcName = String.valueOf(data.get("name"));
                    Intent i = new Intent(getApplicationContext(), WakeUpActivity.class);
                    // A missing name arrives as the string "null", which is not empty, so it is
                    // still passed as the extra.
                    if(!srcName.isEmpty())
                        i.putExtra("extraName", srcName);
                    // Starting an activity from a service needs NEW_TASK. CLEAR_TASK removes the
                    // activities already in that task, so the wake-up screen opens on its own.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    break;
                case 18:// wakeup was showed
                    srcName = String.valueOf(data.get("name"));
                    eventTime = getTimeMessage(String.valueOf(data.get("time")));
                    String w_ntfctn = String.format(getString(R.string.wakeup_was_showed), srcName);
                    sendNotification(eventTime, w_ntfctn, R.mipmap.ic_check);
                    break;
                case 19:// promo notice
                    // Set before sendNotification so the promo notice opens PremiumActivity with
                    // the discount flag.
                    launchPremiumIntent = new Intent(this, PremiumActivity.class);
                    String discountFlag = String.valueOf(data.get("discount"));
                    launchPremiumIntent.putExtra("discountFlag", discountFlag);
                    msg = String.valueOf(data.get("msg"));
                    int icon = R.mipmap.ic_discount;
                    // Known campaign flags swap the icon. Any other value, including "null" for a
                    // missing flag, keeps the discount icon.
                    switch (discountFlag) {
                        case "back_to_school":
                            icon = R.mipmap.ic_leaf;
                            break;
                        case "christmas_sale":
                            icon=R.mipmap.ic_santa;
                            break;
                    }
                    sendNotification("Discount!", msg, icon);
                    break;
                case 20:
                    sendNotification("Information!", String.valueOf(data.get("msg")),
                            R.mipmap.ic_information);
                    break;
                default:
                    break;
            }
        }
    }

    private void sendNotification(String title, String msg, int largeIcon) {
        Boolean isReceiveNotification = mAppPrefs.getBoolean("receiveNotification", Constants.DEFAULT_RECEIVENOTIFICATION);
        // Ordinary notices need both a parent device and the receiveNotification preference, whose
        // default comes from Constants.
        if(!isParent || !isReceiveNotification) return;
        Intent friendsIntent = new Intent(this, MainActivity.class);
        friendsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A pending watch-added intent takes priority over a promo intent. Whichever is used is
        // nulled, so it serves only one notification.
        if(watchAddedIntent != null) {
            friendsIntent = watchAddedIntent;
            watchAddedIntent = null;
        } else if(launchPremiumIntent != null) {
            friendsIntent = launchPremiumIntent;
            launchPremiumIntent = null;
        }

        // each notice's tap keeps its own extras: its request code is the id it is posted under, and a
        // notice that replaces one of an earlier run under the same id brings its own extras
        int notificationId = NotificationID.getID();
        // FLAG_UPDATE_CURRENT makes the system take this intent's extras even if a matching
        // PendingIntent exists, and FLAG_ONE_SHOT lets the tap fire once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this, notificationId /* Request code */, friendsIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), largeIcon);
        // Danger-zone entries use their own channel with a red accent and red light. Other notices
        // use the general channel in green.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, enteringDangerZone ?
                Constants.APP_DANGEROUS_PLACES_CHANNEL_ID : Constants.APP_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(icon)
                .setColor(ContextCompat.getColor(this, enteringDangerZone ? R.color.accent_red :
                        R.color.kc_green))
                .setLights(enteringDangerZone ? Color.RED : Color.GREEN, 1500, 1000)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentInfo(getString(R.string.app_name))
                .setGroup("talvevio.app.notifications.key")
                .setGroupSummary(true)
                .setContentIntent(resultPendingIntent);
        // From Android O onward, sound and vibration come from the channel, so they are set on the
        // builder only for older versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri defaultSoundUri = enteringDangerZone ?
                    Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + getPackageName() + "/" + R.raw.violation_detection) :
                    SharedPrefsHelper.getNotifySoundUriFromPref(this);
            // Pattern values alternate pause and vibration in milliseconds: {100, 1000} waits 100
            // ms, then vibrates for one second. Other notices use the user's stored sound and
            // pattern.
            long[] mVibratePattern = enteringDangerZone ? new long[]{100, 1000} :
                    SharedPrefsHelper.getNotifyVibratePref(this);
            notificationBuilder.setSound(defaultSoundUri)
                    .setVibrate(mVibratePattern);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id from NotificationID.getID also served as the PendingIntent request code above.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void sendSosNotification(String title, String msg) {
        // Unlike sendNotification, this skips the receiveNotification check, consumes no pending
        // tap intent and uses FLAG_ONE_SHOT without FLAG_UPDATE_CURRENT.
        if(!isParent) return;
        Intent friendsIntent = new Intent(this, MainActivity.class);
        friendsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int notificationId = NotificationID.getID();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this, notificationId /* Request code */, friendsIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder sosNotificationBuilder = new NotificationCompat.Builder(this,
                Constants.APP_SOS_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setTicker("KidControlSOS")
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.red_dark))
                .setLights(Color.RED, 1500, 1000);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // After a 100 ms pause come three 600 ms buzzes separated by 100 ms pauses,
                    // then three 100 ms pulses with 100 ms gaps.
                    long[] mVibratePattern = new long[]{100, 600, 100, 600, 100, 600, 100, 100, 100, 100, 100, 100};
                    sosNotificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + getPackageName() + "/" + R.raw.medic_alarm))
                            .setVibrate(mVibratePattern);
                }
                // On Jelly Bean and later, title and text appear in the custom SOS layout. Earlier
                // versions fall back to the standard title and text fields.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    RemoteViews contentView = getComplexNotificationView(title, msg);
                    sosNotificationBuilder.setContent(contentView);
                } else {
                    sosNotificationBuilder.setContentTitle(title)
                            .setContentText(msg);
                }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, sosNotificationBuilder.build());
    }

    /**
     * Fills the sos_notification layout with the SOS icon and the given title and message, for the
     * system to render as the notification body.
     */
    private RemoteViews getComplexNotificationView(String title, String msg) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.sos_notification);
        contentView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_sos_icon);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, msg);
        return contentView;
    }

    /**
     * Converts an epoch-millisecond string to "HH:mm dd/MM" in the device's default time zone,
     * with Locale.US keeping the digits ASCII. A missing time arrives as "null", and
     * Long.parseLong then throws NumberFormatException, which onMessageReceived does not catch.
     */
    private String getTimeMessage(String eventTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(eventTime));
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM", Locale.US);
        return dateFormat.format(calendar.getTime());
    }
}
