package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.talvevio.prefs.ImportTrayPreferences;

/** The app lock of the guarded screens (LockActivity's subclasses), here the settings. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    private final CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
    private final ImportTrayPreferences prefs = new ImportTrayPreferences(app);

    @Before
    public void setUp() {
        // The lock flag; the test without a secure lock screen expects the screen to clear it.
        prefs.put("pflag", true);
    }

    private ActivityController<SettingsActivity> guarded() {
        prefs.put("useBboxShowed", true);
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
    }

    @Test
    public void secureLockScreen_resumeAfterFiveSecondsAway_asksCredential_refusalCloses() {
        // Both must be secure, or the screen shows a toast and clears the flag instead of asking
        // for the credential.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<SettingsActivity> c = guarded();
        Activity a = c.get();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", ask.getAction());
        // Confirming keeps the screen open.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());

        // Coming straight back does not ask again.
        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        c.pause();
        // The last pause is kept on the application; moving it back 6000 ms puts this resume past
        // the five-second limit.
        app.mLastPause -= 6000;
        c.resume();
        ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // Refusing the credential closes the guarded screen.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void noSecureLockScreen_saysSoAndClearsTheFlag() {
        Activity a = guarded().get();
        assertEquals(app.getString(R.string.system_pattern_null), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pflag", true));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
