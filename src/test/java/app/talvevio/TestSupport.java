package app.talvevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** What the tests share: the server stub, and waiting for answers that arrive on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the server stub (once per run) with no accounts, installs or requests left from another test. Also
     * forgets JobIntentService's cached enqueuers, which hold an earlier test's JobScheduler for the whole run.
     */
    public static void freshServer() {
        StubServer.start();
        StubServer.reset();
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; network answers come back on it. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
