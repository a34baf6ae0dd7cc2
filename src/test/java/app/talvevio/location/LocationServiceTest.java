package app.talvevio.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import app.talvevio.TestSupport;
import app.talvevio.net.KCConnectivityReceiver;
import app.talvevio.net.KCSendService;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.NotifyTools;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Application app;
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new ImportTrayPreferences(app);
        // StubServer.findInstall looks the install up under this appID.
        prefs.put("appID", "install-location");
        // A connected Wi-Fi network is set up front so the receiver and the send service treat the
        // device as online.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each test starts with an empty stub server, so fixes.get(0) is always this test's own
        // first fix.
        TestSupport.freshServer();
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private LocationService startLocationService() {
        Intent intent = new Intent(app, LocationService.class);
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    private void simulateFix(double lat, double lng, float speedMs, float bearing, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(12);
        fix.setSpeed(speedMs);
        fix.setBearing(bearing);
        fix.setTime(time);
        // Milliseconds times 1,000,000 gives nanoseconds, so a fix's wall-clock time and
        // elapsed-realtime time describe the same moment.
        fix.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The simulated fix only reaches the service's listener once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionChange_setsTheAlarmForTheStoredInterval_whichStartsLocationService() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        prefs.put("intervalInMinutes", 5);
        new KCConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        prefs.put("intervalInMinutes", 15);
        new KCConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // the second restart replaced the first alarm
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only one alarm remains: the 5-minute one set first was replaced.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 15 minutes is 15 × 60000 = 900000 ms.
        assertEquals(15 * 60000L, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        nextStarted(LocationService.class);
    }

    @Test
    public void fix_isSentToTheServer_thenUpdatetimeSetAndReadyCleared() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService service = startLocationService();
        // Speed 10 and bearing 90 differ, so "sp" and "dir" cannot be confused: 10 m/s × 3.6 = 36
        // km/h.
        simulateFix(59.4370, 24.7536, 10f, 90f, System.currentTimeMillis());

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(prefs.getBoolean("readyforsend", false));
        Robolectric.buildService(KCSendService.class, nextStarted(KCSendService.class)).create().startCommand(0, 2);
        // The send runs off the test thread; "updatetime" set means the server has answered.
        TestSupport.waitUntil(() -> prefs.getLong("updatetime", 0) > 0);

        assertFalse(prefs.getBoolean("readyforsend", true));
        Map<String, String> fix = StubServer.findInstall("install-location").fixes.get(0);
        assertTrue(fix.get("lat").startsWith("59.43"));
        assertTrue(fix.get("lng").startsWith("24.75"));
        assertEquals("gps", fix.get("lmt"));
        assertEquals("90", fix.get("dir"));
        assertEquals("36", fix.get("sp")); // 10 m/s in km/h, not the direction
    }

    @Test
    public void withCellInfo_aFreshFixKeepsItsMethod_aFixSentAgainAfterTheWaitGoesAsRawgsm() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.put("useLbs", true);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        GsmCellLocation cell = new GsmCellLocation();
        // The server expects "1234" for this LAC: 4660 is 0x1234, so it is sent as hex digits.
        cell.setLacAndCid(4660, 77);
        phone.setCellLocation(cell);
        phone.setNetworkOperator("24801");

        startLocationService();
        simulateFix(59.4370, 24.7536, 0f, 0f, System.currentTimeMillis());
        Robolectric.buildService(KCSendService.class, nextStarted(KCSendService.class)).create().startCommand(0, 2);
        TestSupport.waitUntil(() -> StubServer.findInstall("install-location") != null);
        List<Map<String, String>> fixes = StubServer.findInstall("install-location").fixes;
        assertEquals("gps", fixes.get(0).get("lmt"));
        assertEquals("1234", fixes.get(0).get("lac"));

        // the next run gets no fix in time: the last one, a run's interval old, is sent again
        prefs.put("locationTime", System.currentTimeMillis() - 5 * 60000);
        startLocationService();
        // 50 s of main-looper time pass with no fix, long enough for the run to stop waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50000));
        Robolectric.buildService(KCSendService.class, nextStarted(KCSendService.class)).create().startCommand(0, 3);
        // This relies on the stub appending to the same list object that was read above.
        TestSupport.waitUntil(() -> fixes.size() == 2);
        assertEquals("rawgsm", fixes.get(1).get("lmt"));
    }

    @Test
    public void speedFilter_dropsATooFastFix_andTakesThePlausibleNextOne() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long now = System.currentTimeMillis();
        prefs.put("latitude", 59.4370f);
        prefs.put("longitude", 24.7536f);
        // The last accepted fix is one minute old. A new fix 1° of latitude away (about 111 km)
        // implies roughly 6,700 km/h.
        prefs.put("locationTime", now - 60000);
        LocationService service = startLocationService();

        simulateFix(60.4370, 24.7536, 0f, 0f, now); // 111 km in a minute
        // The too-fast fix is dropped: nothing is sent, and the service keeps waiting for a better
        // one.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The stored point is unchanged, so the next fix is measured against 59.4370 again.
        assertEquals(59.4370f, prefs.getFloat("latitude", 0), 0.00001f);

        // 0.001° (about 111 m) over the 71 s since the stored fix is about 1.6 m/s, which passes
        // the filter.
        simulateFix(59.4380, 24.7536, 0f, 0f, now + 11000); // 111 m, one request interval later
        nextStarted(KCSendService.class);
        assertEquals(59.4380f, prefs.getFloat("latitude", 0), 0.00001f);
    }

    @Test
    public void noPermission_orEveryProviderOff_notifies() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // No location permission has been granted yet.
        LocationService service = startLocationService();
        assertNotNull(shadowOf(notifications).getNotification(NotificationID.NEED_PERMISSION));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startLocationService();
        // With both providers off, the "location off" notification is shown.
        assertNotNull(shadowOf(notifications).getNotification(NotifyTools.ntfctnIdLctnOff));
        // the device state still goes to the server
        assertFalse(prefs.getBoolean("currGpsStatus", true));
        // A send is still started even though there is no fix.
        nextStarted(KCSendService.class);
    }

    @Test
    public void quickLocation_isSentWithTheCellEvenWhenNotReady() {
        prefs.put("latitude", 59.4370f);
        prefs.put("longitude", 24.7536f);
        prefs.put("readyforsend", false);
        // This is sent even though "readyforsend" is false.
        LocationUtils.sendQuickLocation(app);

        Intent intent = nextStarted(KCSendService.class);
        Robolectric.buildService(KCSendService.class, intent).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> StubServer.last("/receiver") != null);

        Map<String, String> fields = StubServer.last("/receiver").fields;
        assertTrue(fields.get("lat").startsWith("59.43"));
        assertTrue(fields.containsKey("lac") && fields.containsKey("tsgsm"));
    }
}
