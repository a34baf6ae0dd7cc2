package app.talvevio.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.talvevio.TestSupport;
import app.talvevio.net.ConnChangeJob;
import app.talvevio.net.KCSendService;
import app.talvevio.prefs.ImportTrayPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StubServer;

/**
 * Fixes taken offline are kept on the device and uploaded once the connection and the server are
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * open() returns how many records are stored. Each count opens and closes its own handle.
     */
    private int recordCount() {
        BlackBoxRecords records = new BlackBoxRecords(app);
        int count = records.open();
        records.close();
        return count;
    }

    /**
     * Services must start in the order checked: the sender first, then the black box.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void offline_keepsARecord_andUploadsItWhenTheConnectionReturns() throws Exception {
        TestSupport.freshServer();
        ImportTrayPreferences prefs = new ImportTrayPreferences(app);
        prefs.put("appID", "install-bbox");
        prefs.put("kcBboxIsOn", true);
        prefs.put("readyforsend", true);
        prefs.put("latitude", 59.4370f);
        prefs.put("longitude", 24.7536f);
        // This fix is what gets recorded; the speed is later sent as "sp":"36".
        prefs.put("speed", 36);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

        // offline: KCSendService keeps the fix and schedules the connection job
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the fix becomes one record and the connection job is scheduled.
        Robolectric.buildService(KCSendService.class).create().startCommand(0, 1);
        assertEquals(1, recordCount());
        assertEquals(ConnChangeJob.MY_JOBSCHEDULER_ID,
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

        // the connection returns: the system runs the job, which starts the sender and the black box
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This runs the job as the system would once the network is back.
        Robolectric.buildService(ConnChangeJob.class).create().get().onStartJob(null);
        nextStarted(KCSendService.class);
        Intent blackBox = nextStarted(BlackBoxService.class);

        // server unreachable: the records stay
        StubServer.stop();
        // The upload fails, the service stops itself, and the record must stay.
        BlackBoxService failing = Robolectric.buildService(BlackBoxService.class, blackBox).create().startCommand(0, 1).get();
        TestSupport.waitUntil(() -> shadowOf(failing).isStoppedBySelf());
        assertEquals(1, recordCount());

        StubServer.start();
        BlackBoxService service = Robolectric.buildService(BlackBoxService.class, blackBox).create().startCommand(0, 2).get();
        TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // A successful upload removes the stored record and sends exactly one batch.
        assertEquals(0, recordCount());
        assertEquals(1, StubServer.stored("blackbox").size());
        JSONArray sent = new JSONObject(StubServer.stored("blackbox").get(0).body).getJSONArray("records");
        assertEquals(1, sent.length());
        // The float latitude is sent as text starting "59.43".
        assertTrue(sent.getJSONObject(0).getString("lat").startsWith("59.43"));
        assertEquals("36", sent.getJSONObject(0).getString("sp"));
    }
}
