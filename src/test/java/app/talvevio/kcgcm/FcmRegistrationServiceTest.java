package app.talvevio.kcgcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;


import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Constructor;

import app.talvevio.TestSupport;
import app.talvevio.prefs.ImportTrayPreferences;
import stubs.server.StubServer;

/** Push registration: a new token or the web app's resendToken enqueues the job that posts the token to the server. */
@RunWith(RobolectricTestRunner.class)
public class FcmRegistrationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ImportTrayPreferences prefs = new ImportTrayPreferences(app);
    private ShadowJobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        // The stored server is the stub, so the token is posted there.
        prefs.put("srvr", StubServer.DATA_SERVER);
        prefs.put("appID", "install-push");
        jobs = shadowOf(app.getSystemService(JobScheduler.class));
    }


    /** Checks the job is enqueued, then runs its work as the job scheduler would. */
    private void runEnqueuedJob() {
        // The pending job is cancelled before its work runs, so a later check sees only newly
        // enqueued jobs.
        assertNotNull("not enqueued", jobs.getPendingJob(FcmRegistrationService.FCM_REG_JOB_ID));
        app.getSystemService(JobScheduler.class).cancelAll();
        Robolectric.setupService(FcmRegistrationService.class).onHandleWork(new Intent(app, FcmRegistrationService.class));
    }

    @Test
    public void newToken_postsInstallIdAndTokenToTheStoredServer() {
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1")).create().startCommand(0, 1);
        runEnqueuedJob();

        // The server gets the instance id token with a "kcfcm:" prefix, not the "t1" in the
        // intent.
        assertEquals("kcfcm:" + FirebaseInstanceId.getInstance().getToken(),
                StubServer.findInstall("install-push").pushToken);
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
    }

    @Test
    public void bridgeResendsAtMostHourly_unreachableServerClearsTheSentFlag() throws Exception {
        // The bridge's constructor is not public, so it is reached by reflection.
        Constructor<?> bridge = Class.forName("app.talvevio.KCWebAppInterface").getDeclaredConstructor(Context.class);
        bridge.setAccessible(true);
        Object js = bridge.newInstance(app);
        js.getClass().getMethod("resendToken").invoke(js);
        // The flag is set beforehand, so the failed post clearing it can be seen.
        prefs.put("sentTokenToServer", true);
        StubServer.stop();
        runEnqueuedJob();
        assertFalse(prefs.getBoolean("sentTokenToServer", true));

        // A second resend within the hour must enqueue nothing.
        js.getClass().getMethod("resendToken").invoke(js);
        assertNull(jobs.getPendingJob(FcmRegistrationService.FCM_REG_JOB_ID));
    }
}
