package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.talvevio.prefs.ImportTrayPreferences;

/** The advanced (LocationService) settings: the saved parameters' rules, the defaults and the menu. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ImportTrayPreferences prefs;
    private AdvancedActivity a;

    @Before
    public void setUp() {
        prefs = new ImportTrayPreferences(app);
        TestSupport.forgetSnackbars();
        a = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        // the welcome goes first, so no snackbar that a test reads waits behind it
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the action dismisses the welcome snackbar.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestSupport.idlePastSnackbar();
    }

    /** Types the four fields, saves, and returns the snackbar's text once it is gone again. */
    private String save(String speed, String wait, String interval, String fastest) {
        int[] ids = {R.id.editTextSpeedLim, R.id.editTextWait, R.id.editTextInterval, R.id.editTextFastest};
        String[] values = {speed, wait, interval, fastest};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
        a.onSaveNewClick(null);
        // One second of looper time lets the result snackbar appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String text = ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        // Each save waits until its snackbar is gone, so the next save's snackbar is not queued
        // behind it.
        TestSupport.idlePastSnackbar();
        return text;
    }

    private String field(int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void save_refusesBadValues_restoresIntervalDefaults_andUseDefaultsRestoresAll() {
        // A speed limit of 0 or a non-number gets the same waiting-time message as a bad wait.
        assertEquals("ERROR: Incorrect waiting time", save("0", "40000", "20000", "5000"));
        assertEquals("ERROR: Incorrect waiting time", save("fast", "40000", "20000", "5000"));
        assertEquals("ERROR: Incorrect waiting time", save("120", "0", "20000", "5000"));
        // 300000 ms is not below the default app timeout. Equal or greater is refused.
        assertEquals("ERROR: Waiting time ≥ App timeout. Incorrect waiting time", save("120", "300000", "20000", "5000"));
        assertEquals("ERROR: Incorrect interval", save("120", "40000", "x", "5000"));
        assertEquals("ERROR: Incorrect fastest interval", save("120", "40000", "20000", "0"));
        // Refused saves write nothing, so the fastest interval is still unset.
        assertEquals(-1, prefs.getInt("adv_lctn_fast", -1));

        // An interval at or above the timeout puts 10000 and 1000 back into the fields and the
        // prefs.
        assertEquals("ERROR: Interval ≥ App timeout. Default intervals restored", save("120", "40000", "300000", "5000"));
        assertEquals("10000", field(R.id.editTextInterval));
        assertEquals("1000", field(R.id.editTextFastest));
        // A fastest interval equal to the interval is refused, not only a greater one.
        assertEquals("ERROR: Fastest interval ≥ Interval. Default intervals restored", save("120", "40000", "20000", "20000"));
        assertEquals(10000, prefs.getInt("adv_lctn_int", 0));
        assertEquals(1000, prefs.getInt("adv_lctn_fast", 0));

        assertEquals("SUCCESS. New params is saved", save("120", "40000", "20000", "5000"));
        assertEquals(120, prefs.getInt("adv_speed_filter", 0));
        assertEquals(40000, prefs.getInt("adv_wait", 0));
        assertEquals(20000, prefs.getInt("adv_lctn_int", 0));
        assertEquals(5000, prefs.getInt("adv_lctn_fast", 0));

        ((SwitchCompat) a.findViewById(R.id.mySwitcher)).performClick();
        assertFalse(prefs.getBoolean("adv_speed_filter_on", true));
        // The defaults are filter on, 300 speed, 50000 wait, 10000 interval and 1000 fastest.
        a.onUseDefClick(null);
        assertTrue(prefs.getBoolean("adv_speed_filter_on", false));
        assertEquals(300, prefs.getInt("adv_speed_filter", 0));
        assertEquals("300", field(R.id.editTextSpeedLim));
        assertEquals(50000, prefs.getInt("adv_wait", 0));
        assertEquals(10000, prefs.getInt("adv_lctn_int", 0));
        assertEquals(1000, prefs.getInt("adv_lctn_fast", 0));
    }

    @Test
    public void menu_timeoutLogToggleBatteryBillingAndLogFile() {
        shadowOf(a).clickMenuItem(R.id.action_timeout);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 selects a 1-minute timeout.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(1, prefs.getInt("intervalInMinutes", 0));
        // A 1-minute timeout is 60000 ms, and a wait of exactly 60000 is refused.
        assertEquals("ERROR: Waiting time ≥ App timeout. Incorrect waiting time", save("120", "60000", "20000", "5000"));

        MenuItem log = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_wr_log);
        // Log writing starts checked. One tap unchecks it and stores false.
        assertTrue(log.isChecked());
        a.onOptionsItemSelected(log);
        assertFalse(log.isChecked() || prefs.getBoolean("adv_wr_log", true));

        // While battery optimisation is on, the menu asks for the exemption for this package.
        shadowOf(a).clickMenuItem(R.id.action_bat_opt);
        Intent battery = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the app is exempt, the menu opens the general optimisation list instead.
        shadowOf(a).clickMenuItem(R.id.action_bat_opt);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(a).clickMenuItem(R.id.action_billing);
        Intent billing = shadowOf(a).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertTrue(billing.getBooleanExtra(AdvancedActivity.FROM_ADVANCED_ACTIVITY, false));

        shadowOf(a).clickMenuItem(R.id.action_log);
        Intent file = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        // The log file is shared through the file provider with read permission only.
        assertEquals("content://ru.kidcontrol.gpstracker.fileProvider/kc_log/kc_log.txt", file.getDataString());
        assertEquals("text/*", file.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
