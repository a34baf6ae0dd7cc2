package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import stubs.server.StubServer;

/** The app's start: channels, the remote-config default and, with the phone permission, the ids from /check. */
@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @Test
    public void start_createsChannelsAppliesDefaultsAndStoresIdsFromCheck() {
        // Each run starts with an empty stub server.
        TestSupport.freshServer();
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        ImportTrayPreferences prefs = new ImportTrayPreferences(app);
        StubServer.Install me = StubServer.install(AppID.getAppID(app),
                StubServer.account("kid@mail.example", "secret1", "Kid"), false);
        // Setting false beforehand shows that the remote-config default overwrites the stored
        // value.
        prefs.put("adv_speed_filter_on", false);
        // The ids are fetched from /check only when the phone permission is held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // Robolectric already ran onCreate once. This second run sees the install and the
        // permission.
        app.onCreate();
        // The ids arrive asynchronously, so the test waits for the flag.
        TestSupport.waitUntil(() -> prefs.getBoolean("isSidOidAdded", false));
        assertEquals(me.oid, prefs.getInt("oid", -1));
        assertEquals(StubServer.SID, prefs.getInt("sid", -1));
        assertTrue(prefs.getBoolean("adv_speed_filter_on", false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(Constants.APP_SOS_NOTIFICATIONS_CHANNEL_ID));
        assertNotNull(nm.getNotificationChannel(Constants.APP_FOREGROUND_NOTIFICATIONS_CHANNEL_ID));
    }
}
