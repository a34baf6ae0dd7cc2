package app.talvevio.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.talvevio.prefs.ImportTrayPreferences;

/** The update notification's "later" action, a broadcast to OneTaskAlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class OneTaskAlarmReceiverTest {

    @Test
    public void updateLater_setsTheFlagAndRemovesTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotifyTools.showUpdateNotification(app);
        Notification update = shadowOf(nm).getNotification(NotificationID.UPDATE_APP_ID);
        assertFalse(new ImportTrayPreferences(app).getBoolean("updateLater", false));

        update.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new ImportTrayPreferences(app).getBoolean("updateLater", false));
        assertNull(shadowOf(nm).getNotification(NotificationID.UPDATE_APP_ID));
    }
}
