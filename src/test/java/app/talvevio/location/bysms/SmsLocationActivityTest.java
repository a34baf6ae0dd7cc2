package app.talvevio.location.bysms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.talvevio.KCWebAppInterface;
import app.talvevio.R;
import app.talvevio.TestSupport;
import app.talvevio.net.KCConnectivityReceiver;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.NotifyTools;
import com.loopj.android.http.AsyncHttpClient;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmsLocationActivityTest {

    private static final String PHONE = "+3725550101";

    private Application app;
    private ImportTrayPreferences prefs;
    /**
     * setUp clears the last sent message, so a null later means this test sent no SMS.
     */
    private ShadowSmsManager sms;
    private final List<ActivityController<SmsLocationActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        prefs = new ImportTrayPreferences(app);
        prefs.put("email", "parent@mail.example");
        prefs.put(Constants.ACC_STATUS_INFO, "1:pl:Lifetime");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        // the waiting screen's "visible" flag is static: leave none running for other tests
        for (ActivityController<SmsLocationActivity> screen : screens) screen.pause().stop().destroy();
    }

    /** Opens the screen the way the web app's bridge does, for the child Ann (sid 4, oid 1002). */
    private SmsLocationActivity openFromBridge() throws Exception {
        // A bare activity is enough as host, since the bridge only takes a Context.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        Constructor<KCWebAppInterface> bridge = KCWebAppInterface.class.getDeclaredConstructor(Context.class);
        // The bridge constructor is not public.
        bridge.setAccessible(true);
        bridge.newInstance(main).openSmsLocationAcivity("Ann", 4, 1002);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Every screen opened is kept so tearDown can destroy it.
        screens.add(Robolectric.buildActivity(SmsLocationActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** "Add manually", the number typed, send. */
    private static void typeAndSend(SmsLocationActivity activity) {
        activity.findViewById(R.id.addManually).performClick();
        shadowOf(getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.smsPhoneText)).setText(PHONE);
        activity.findViewById(R.id.sendSmsButton).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String mainText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.fragment_main_text)).getText().toString();
    }

    /** A delivery report as the radio hands it over: RESULT_OK, a 3GPP SMS-STATUS-REPORT PDU with that TP-Status. */
    private void deliveryReport(Activity activity, int status) throws Exception {
        // The report is built by hand. Only the last byte changes between calls: the TP-Status
        // under test.
        byte[] pdu = {0x00, 0x06, 0x01, 0x04, (byte) 0x81, 0x21, 0x43,
                0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00, 0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00, (byte) status};
        Intent fillIn = new Intent().putExtra("pdu", pdu).putExtra("format", "3gpp");
        // The fill-in extras are merged into the delivery PendingIntent the screen passed to
        // SmsManager.
        sms.getLastSentTextMessageParams().getDeliveryIntent().send(activity, Activity.RESULT_OK, fillIn);
        shadowOf(getMainLooper()).idle();
    }

    private void assertWaitRequestStored() {
        Map<String, String> wait = StubServer.stored("waitls").get(0).fields;
        assertEquals("4", wait.get("sid"));
        assertEquals("1002", wait.get("oid"));
        assertEquals(PHONE, wait.get("phone"));
        assertEquals("parent@mail.example", wait.get("email"));
    }

    @Test
    public void fromBridge_typedNumberGetsGetl_serverWaits_waitingScreenShows() throws Exception {
        NotifyTools.showNewFeatureNotification(app);
        SmsLocationActivity activity = openFromBridge();
        assertTrue(prefs.getBoolean(Constants.PREF_SMSL_SCREEN_SHOWED, false));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(app.getString(R.string.sms_location_number_about, "Ann"),
                ((TextView) activity.findViewById(R.id.fragment_title)).getText().toString());

        typeAndSend(activity);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals(PHONE, sent.getDestinationAddress());
        assertEquals("#getl", sent.getText());
        // The last-getl time must be stamped within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong(Constants.PREF_LAST_GETL_TIME, 0) < 60000);
        assertEquals(app.getString(R.string.sms_sent_please_wait), mainText(activity));
        // The wait request reaches the server asynchronously.
        TestSupport.waitUntil(() -> StubServer.stored("waitls").size() == 1);
        assertWaitRequestStored();
    }

    @Test
    public void waitingScreen_push14TurnsItToSuccess_failedDeliveryReportToFailure() throws Exception {
        SmsLocationActivity found = openFromBridge();
        typeAndSend(found);
        deliveryReport(found, 0x00); // delivered: still waiting
        assertEquals(app.getString(R.string.sms_sent_please_wait), mainText(found));
        // what MyFcmListenerService broadcasts on push status 14 while the waiting screen runs
        app.sendBroadcast(new Intent(Constants.BROADCAST_SMS_LOCATION).putExtra("smsl_success_extra", true));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.sms_location_success, "Ann"), mainText(found));

        // back from another screen: one receiver still listens
        screens.get(0).pause().stop().restart().start().resume();
        // Restarting the screen must not register a second receiver, or each push would be handled
        // twice.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(Constants.BROADCAST_SMS_LOCATION)).count());

        SmsLocationActivity lost = openFromBridge();
        typeAndSend(lost);
        deliveryReport(lost, 0x41); // permanent error
        assertEquals(app.getString(R.string.sms_location_failed2), mainText(lost));
    }

    @Test
    public void community_getsPremiumFromScreen6_premiumWithoutPermission_isAsked_neitherSends() throws Exception {
        // The default account status counts as community, which may not send.
        prefs.put(Constants.ACC_STATUS_INFO, Constants.ACC_STATUS_INFO_DFLT);
        SmsLocationActivity activity = openFromBridge();
        typeAndSend(activity);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // 6 is the origin value this screen passes to the premium screen.
        assertEquals(6, premium.getIntExtra(Constants.EXTRA_NAME_IAMFROM, 0));

        // Now premium, but SEND_SMS is denied. The number typed earlier is still in the field, so
        // only the button is pressed.
        prefs.put(Constants.ACC_STATUS_INFO, "3:pl:Monthly");
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        activity.findViewById(R.id.sendSmsButton).performClick();
        assertEquals(Manifest.permission.SEND_SMS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A missing permission is asked for rather than sending anyway.
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void sentOffline_waitRequestReachesServerWhenConnectionReturns() throws Exception {
        // the app's HTTP client, to know when the wait request has failed (it answers nothing the user sees)
        Field client = KCHttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        // The HTTP pool's completed-task count is the only sign that the failed wait request has
        // finished.
        ThreadPoolExecutor http = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
        // Baseline taken before sending, so any later increase is this request.
        long done = http.getCompletedTaskCount();
        StubServer.stop();
        try {
            typeAndSend(openFromBridge());
            TestSupport.waitUntil(() -> http.getCompletedTaskCount() > done);
        } finally {
            StubServer.start();
        }
        assertTrue(StubServer.stored("waitls").isEmpty());

        // A connectivity change triggers a retry of the wait request that failed offline.
        new KCConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitUntil(() -> StubServer.stored("waitls").size() == 1);
        assertWaitRequestStored();
    }
}
