package app.talvevio.kcgcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.WakeUpActivity;
import app.talvevio.location.LocationService;
import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.location.bysms.SmsLocationWaitingFragment;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.watchsetup.FirstSetupActivity;

/** Push messages as the push server sends them, delivered to the service as the system would. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    /**
     * T is a time in ms. Titles show it as HH:mm dd/MM in the default time zone.
     */
    private static final String T = "1700000000000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ImportTrayPreferences prefs = new ImportTrayPreferences(app);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private ShadowNotificationManager notices;

    @Before
    public void setUp() {
        prefs.put("isLogin", true);
        notices = shadowOf(manager);
    }

    /**
     * Data comes as key and value pairs; an odd count throws.
     */
    private void push(String... data) {
        Intent i = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "push-server");
        for (int k = 0; k < data.length; k += 2) i.putExtra(data[k], data[k + 1]);
        Robolectric.buildService(MyFcmListenerService.class, i).create().startCommand(0, 1);
    }

    /**
     * Exactly one notification must be posted. Cancelling all leaves the next check starting from
     * none.
     */
    private Notification only() {
        List<Notification> all = notices.getAllNotifications();
        assertEquals(1, all.size());
        manager.cancelAll();
        return all.get(0);
    }

    /**
     * A missing extra reads as "null", so the assertion reports it instead of throwing.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * The saved intent is the activity a tap would open.
     */
    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Fails if nothing was broadcast or if the last broadcast has another action.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        return last;
    }

    private static String time() {
        // Locale.US keeps the digits ASCII, matching what the service formats.
        return new SimpleDateFormat("HH:mm dd/MM", Locale.US).format(new Date(Long.parseLong(T)));
    }

    @Test
    public void notices_eachPostOneFormattedNotificationOpeningMain() {
        String plain = Constants.APP_NOTIFICATIONS_CHANNEL_ID, ann = "Ann";
        // Zone type 1 adds the danger mark and uses the dangerous places channel. Status 15 puts
        // the time before its title; status 20 gets a fixed title.
        Object[][] rows = { // title, text, channel, data
                {time(), app.getString(R.string.notification_left_zone, ann, "School"), plain,
                        new String[] {"status", "1", "zone", "School"}},
                {time(), app.getString(R.string.notification_enter_zone, ann, "School"), plain,
                        new String[] {"status", "2", "zone", "School", "type", "0"}},
                {time(), app.getString(R.string.notification_enter_zone, ann, "Bridge") + " ("
                        + app.getString(R.string.danger_zone) + ")", Constants.APP_DANGEROUS_PLACES_CHANNEL_ID,
                        new String[] {"status", "2", "zone", "Bridge", "type", "1"}},
                {time(), app.getString(R.string.notification_low_battery, ann), plain, new String[] {"status", "3"}},
                {time(), app.getString(R.string.ntfctn_inv_accepted, ann), plain, new String[] {"status", "5"}},
                {time(), app.getString(R.string.ntfctn_online, ann), plain, new String[] {"status", "6"}},
                {time(), app.getString(R.string.ntfctn_off_hour, ann), plain, new String[] {"status", "7"}},
                {time(), app.getString(R.string.ntfctn_off_day, ann), plain, new String[] {"status", "8"}},
                {time(), app.getString(R.string.watch_not_on_hand, ann), plain, new String[] {"status", "12"}},
                {time(), app.getString(R.string.watch_on_hand, ann), plain, new String[] {"status", "13"}},
                {time() + ", Where am I?", "Near the park", plain,
                        new String[] {"status", "15", "title", "Where am I?", "msg", "Near the park"}},
                {time(), app.getString(R.string.wakeup_was_showed, ann), plain, new String[] {"status", "18"}},
                {"Information!", "New maps", plain, new String[] {"status", "20", "msg", "New maps"}}};
        for (Object[] row : rows) {
            String[] data = (String[]) row[3];
            Intent i = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("name", ann).putExtra("time", T);
            for (int k = 0; k < data.length; k += 2) i.putExtra(data[k], data[k + 1]);
            Robolectric.buildService(MyFcmListenerService.class, i).create().startCommand(0, 1);
            Notification n = only();
            // The status is the failure message, so a failing row is easy to find.
            assertEquals(data[1], row[0], text(n, Notification.EXTRA_TITLE));
            assertEquals(data[1], row[1], text(n, Notification.EXTRA_TEXT));
            assertEquals(data[1], row[2], n.getChannelId());
            assertEquals(data[1], MainActivity.class.getName(), tap(n).getComponent().getClassName());
        }
    }

    @Test
    public void nothingPosted_toAChild_withNoticesOff_toSignedOutParent_orWhereAmIWhileTracking_orWithoutNumericStatus() {
        String[] lowBattery = {"status", "3", "name", "Ann", "time", T};
        prefs.put("isParent", false);
        push(lowBattery);
        prefs.put("isParent", true);
        prefs.put("receiveNotification", false);
        push(lowBattery);
        prefs.put("receiveNotification", true);
        prefs.put("fgTrackingFlag", true);
        push("status", "15", "name", "Ann", "time", T, "title", "Where am I?", "msg", "Near the park");
        push("name", "Ann", "time", T); // no status
        push("status", "soon", "name", "Ann", "time", T);
        prefs.put("isLogin", false);
        push(lowBattery);
        assertEquals(0, notices.size());
    }

    @Test
    public void state_trackingRestart_premium_watchAdded_discount() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        prefs.put("fgTrackingFlag", true);
        // While tracking runs, status 4 schedules nothing. Otherwise an alarm restarts
        // LocationService.
        push("status", "4");
        assertNull(alarms.getNextScheduledAlarm());
        prefs.put("fgTrackingFlag", false);
        push("status", "4");
        assertEquals(LocationService.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // The premium value is stored as it comes, notified, and broadcast with rfrsh_premium.
        push("status", "9", "premium", "1:null:null");
        assertEquals("1:null:null", prefs.getString(Constants.ACC_STATUS_INFO, null));
        Notification n = only();
        assertEquals(app.getString(R.string.lifetime_sub), text(n, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.acc_premium_ntfctn), text(n, Notification.EXTRA_TEXT));
        assertTrue(lastBroadcast(Constants.BROADCAST_UPDATE_ACTION).getBooleanExtra("rfrsh_premium", false));

        // A started wait is reset to 0 by status 11.
        SharedPrefsHelper.setupWatchWaitingTimerStart(app);
        push("status", "11", "name", "Tom", "apikey", "key7", "sid", "4", "oid", "1005", "time", T);
        assertEquals(0L, prefs.getLong(Constants.PREF_ADD_WATCH_TIMER_START, -1));
        n = only();
        assertEquals(app.getString(R.string.add_watch_success, "Tom"), text(n, Notification.EXTRA_TEXT));
        assertEquals(FirstSetupActivity.class.getName(), tap(n).getComponent().getClassName());
        // The broadcast and the tap carry the same watch data.
        for (Intent added : new Intent[] {lastBroadcast(Constants.BROADCAST_UPDATE_ACTION), tap(n)}) {
            assertTrue(added.getBooleanExtra("watchadded", false));
            assertEquals("Tom", added.getStringExtra("watchName"));
            assertEquals("key7", added.getStringExtra("watchKey"));
            assertEquals("4", added.getStringExtra("sid"));
            assertEquals("1005", added.getStringExtra("oid"));
        }

        // Tom's tap is still pending: a second watch's notice opens that watch, not Tom's
        push("status", "11", "name", "Zoe", "apikey", "key8", "sid", "4", "oid", "1006", "time", T);
        n = only();
        assertEquals(app.getString(R.string.add_watch_success, "Zoe"), text(n, Notification.EXTRA_TEXT));
        assertEquals("key8", tap(n).getStringExtra("watchKey"));
        assertEquals("1006", tap(n).getStringExtra("oid"));

        // The discount flag reaches PremiumActivity through the tap.
        push("status", "19", "discount", "christmas_sale", "msg", "Half price today");
        n = only();
        assertEquals("Discount!", text(n, Notification.EXTRA_TITLE));
        assertEquals("Half price today", text(n, Notification.EXTRA_TEXT));
        assertEquals(PremiumActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("christmas_sale", tap(n).getStringExtra("discountFlag"));
    }

    @Test
    public void smsLocationFound_shownOnTheWaitingScreenWhileItRuns_elseNotified() {
        String[] found = {"status", "14", "name", "Ann", "sid", "4", "oid", "1002", "time", T};
        push(found);
        assertEquals(app.getString(R.string.sms_location_success, "Ann"), text(only(), Notification.EXTRA_TEXT));

        // While the waiting step is shown, the result goes to it by broadcast and no notification
        // is posted.
        ActivityController<SmsLocationActivity> screen = Robolectric.buildActivity(SmsLocationActivity.class).setup();
        try {
            SmsLocationWaitingFragment waiting = new SmsLocationWaitingFragment();
            Bundle args = new Bundle();
            args.putString("extraName", "Ann");
            waiting.setArguments(args);
            screen.get().getSupportFragmentManager().beginTransaction().add(waiting, "waiting").commitNow();
            push(found);
            shadowOf(Looper.getMainLooper()).idle();
            Intent b = lastBroadcast(Constants.BROADCAST_SMS_LOCATION);
            assertTrue(b.getBooleanExtra("smsl_success_extra", false));
            assertEquals("Ann", b.getStringExtra("extraName"));
            assertEquals("4", b.getStringExtra("sid"));
            assertEquals("1002", b.getStringExtra("oid"));
            assertEquals(app.getString(R.string.sms_location_success, "Ann"),
                    ((TextView) waiting.getView().findViewById(R.id.fragment_main_text)).getText().toString());
            assertEquals(0, notices.size());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void sos_postsOnTheSosChannelWithItsCustomView() {
        push("status", "10", "name", "Ann", "time", T);
        Notification n = only();
        assertEquals(Constants.APP_SOS_NOTIFICATIONS_CHANNEL_ID, n.getChannelId());
        // SOS uses a custom view instead of the standard title and text.
        assertEquals(R.layout.sos_notification, n.contentView.getLayoutId());
        View v = n.contentView.apply(app, null);
        assertEquals("KidControlSOS " + time(), ((TextView) v.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.ntfctn_sos_text, "Ann"), ((TextView) v.findViewById(R.id.text)).getText().toString());
        assertEquals(R.drawable.ic_sos_icon,
                shadowOf(((ImageView) v.findViewById(R.id.imagenotileft)).getDrawable()).getCreatedFromResId());
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void wakeUp_16ResetsToCommunityThenLike17StartsTheWakeUpScreen() {
        // Status 17 keeps the stored account state; status 16 resets it to the default. Both start
        // the wake-up screen.
        SharedPrefsHelper.putAccInfoPref(app, "1:null:null");
        push("status", "17", "name", "Ann");
        assertEquals("1:null:null", prefs.getString(Constants.ACC_STATUS_INFO, null));
        push("status", "16", "name", "Ann");
        assertEquals(Constants.ACC_STATUS_INFO_DFLT, prefs.getString(Constants.ACC_STATUS_INFO, null));
        // One start per push, in the order the pushes were sent.
        for (int k = 0; k < 2; k++) {
            Intent wake = shadowOf(app).getNextStartedActivity();
            assertEquals(WakeUpActivity.class.getName(), wake.getComponent().getClassName());
            assertEquals("Ann", wake.getStringExtra("extraName"));
            int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            assertEquals(task, wake.getFlags() & task);
        }
    }
}
