package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.talvevio.net.KCSendService;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.widget.MyWidget;
import stubs.server.StubServer;

/** SOS: sent at once from the widget, on the button otherwise, and again after a failure. */
@RunWith(RobolectricTestRunner.class)
public class SosActivityTest {

    private Application app;
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        // The stored account, last fix and battery are what an SOS carries.
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        prefs = new ImportTrayPreferences(app);
        prefs.put("isLogin", true);
        prefs.put("email", "ann@mail.example");
        prefs.put("sid", 4);
        prefs.put("oid", 1001);
        prefs.put("latitude", "55.75");
        prefs.put("longitude", "37.61");
        prefs.put("locationTime", 1700000000000L);
        prefs.put("batteryLevel", 64);
    }

    @Test
    public void fromWidget_sendsAccountAndFixAtOnce_andStoresFirstSosTime() throws Exception {
        Intent intent = new Intent(app, SosActivity.class).putExtra(MyWidget.WIDGET_EXTRA, true);
        SosActivity activity = Robolectric.buildActivity(SosActivity.class, intent).setup().get();

        // sosTmstmp is stored once the SOS is sent, so it marks the send as done.
        TestSupport.waitUntil(() -> prefs.getLong("sosTmstmp", 0) != 0);
        assertEquals(1, StubServer.stored("sos").size());
        JSONObject sos = new JSONObject(StubServer.stored("sos").get(0).body);
        assertEquals("ann@mail.example", sos.getString("email"));
        assertEquals(4, sos.getInt("sid"));
        assertEquals(1001, sos.getInt("oid"));
        assertEquals(AppID.getAppID(app), sos.getString("id"));
        assertEquals(55.75, sos.getDouble("lat"), 0.001);
        assertEquals(1700000000000L, sos.getLong("lts"));
        assertEquals(64, sos.getInt("bat"));
        assertEquals(app.getString(R.string.sos_sent), ((TextView) activity.findViewById(R.id.sos_status)).getText());
        // The widget path also starts KCSendService for a quick location.
        Intent quick = shadowOf(app).getNextStartedService();
        assertEquals(KCSendService.class.getName(), quick.getComponent().getClassName());
        assertTrue(quick.getBooleanExtra("quick_location", false));

        // A second SOS is sent, but the stored time stays at the first SOS.
        long first = prefs.getLong("sosTmstmp", 0);
        activity.findViewById(R.id.sos_button).performClick();
        TestSupport.waitUntil(() -> StubServer.stored("sos").size() == 2);
        assertEquals(first, prefs.getLong("sosTmstmp", 0));
    }

    @Test
    public void fromWidget_signedOut_sendsNothingAndCloses() {
        // Signed out, the widget path finishes at once and sends, starts and stores nothing.
        prefs.put("isLogin", false);
        Intent intent = new Intent(app, SosActivity.class).putExtra(MyWidget.WIDGET_EXTRA, true);
        SosActivity activity = Robolectric.buildActivity(SosActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(StubServer.requests().isEmpty());
        assertEquals(0, prefs.getLong("sosTmstmp", 0));
    }

    @Test
    public void fromSettings_waitsForButton_failureShowsErrorAndTapSendsAgain() {
        Intent intent = new Intent(app, SosActivity.class).putExtra("isParentXtra", true);
        SosActivity activity = Robolectric.buildActivity(SosActivity.class, intent).setup().get();
        Button button = activity.findViewById(R.id.sos_button);
        TextView status = activity.findViewById(R.id.sos_status);
        // From settings nothing is sent until the button is pressed.
        assertTrue(StubServer.requests().isEmpty());

        // With the stub stopped, the send fails. The finally restarts it even if the wait fails,
        // so later tests have a server.
        StubServer.stop();
        try {
            button.performClick();
            TestSupport.waitUntil(() -> app.getString(R.string.sos_failed).contentEquals(status.getText()));
        } finally {
            StubServer.start();
        }
        // After a failure the button is enabled again and no time is stored, so a tap retries.
        assertTrue(button.isEnabled());
        assertEquals(0, prefs.getLong("sosTmstmp", 0));

        button.performClick();
        TestSupport.waitUntil(() -> StubServer.stored("sos").size() == 1);
        TestSupport.waitUntil(() -> app.getString(R.string.sos_sent).contentEquals(status.getText()));
        assertNotEquals(0, prefs.getLong("sosTmstmp", 0));
    }

    @Test
    public void back_returnsToMainActivity() {
        // Without extras the activity sends nothing at start.
        SosActivity activity = Robolectric.buildActivity(SosActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
