package app.talvevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.talvevio.net.KCHttpClient;
import com.loopj.android.http.AsyncHttpClient;
import stubs.server.StubServer;

/** What the tests share: the server stub, waiting for answers that arrive on the main looper, and snackbars. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the server stub (once per run) with no accounts, installs or requests left from another test. Also
     * forgets JobIntentService's cached enqueuers, which hold an earlier test's JobScheduler for the whole run, and
     * the snackbar an earlier test left on screen.
     */
    public static void freshServer() {
        // start() runs the stub once per run. reset() empties it for this test.
        StubServer.start();
        StubServer.reset();
        forgetSnackbars();
        try {
            // A private static field of androidx's JobIntentService. If a library update renames
            // it, this throws IllegalStateException.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forgets the snackbar that an earlier test left current in Material's SnackbarManager, one per process:
     * Robolectric's reset drops its timeout, so it never goes, and a test's first snackbar would wait behind it in
     * the manager's queue, which holds a waiting snackbar only weakly (a collection may drop it unseen).
     */
    public static void forgetSnackbars() {
        try {
            Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            Method getInstance = manager.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object instance = getInstance.invoke(null);
            // Both the shown and the queued snackbar are dropped.
            for (String record : new String[] {"currentSnackbar", "nextSnackbar"}) {
                Field field = manager.getDeclaredField(record);
                field.setAccessible(true);
                field.set(instance, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper past a short or long snackbar's time, so the next one shows at once, not queued. */
    public static void idlePastSnackbar() {
        // Four seconds outlast LENGTH_LONG (2750 ms) and LENGTH_SHORT (1500 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** Runs the main looper until the condition holds; network answers come back on it. */
    public static void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline of 15 s, since HTTP threads run in real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            // Each turn runs callbacks posted to the main looper. The sleep lets the network
            // threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop still runs until the condition or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One more idle runs work posted together with the change that met the condition. With an
        // always-true condition this is all that happens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the app's HTTP client has no request running, so the answers to those the server
     * stub has already received have been handled; the caller first waits for the stub to receive them.
     */
    public static void waitForAnswers() {
        try {
            // A static field, hence get(null). This relies on the client's pool being a
            // ThreadPoolExecutor.
            Field client = KCHttpClient.class.getDeclaredField("client");
            client.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
            // No active thread means every request has finished. waitUntil's last idle then runs
            // the answers they posted.
            waitUntil(() -> pool.getActiveCount() == 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
