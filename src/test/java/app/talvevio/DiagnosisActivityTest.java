package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.talvevio.prefs.ImportTrayPreferences;

/** The diagnosis screen's lines and fixes, and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisActivityTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void diagnosis_showsEachProblemWithItsFix_andClearsThemWhenFixed() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no location permission, no provider, no battery exemption and no network, every
        // line starts in its bad state.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivityController<DiagnosisActivity> c = Robolectric.buildActivity(DiagnosisActivity.class).setup();
        DiagnosisActivity a = c.get();
        assertEquals(a.getString(R.string.diag_perm_bad), text(a, R.id.diag_perm_text));
        assertEquals(a.getString(R.string.diag_provider_bad), text(a, R.id.diag_provider_text));
        assertEquals(a.getString(R.string.diag_battery_bad), text(a, R.id.diag_battery_text));
        assertEquals(a.getString(R.string.diag_conn_bad), text(a, R.id.diag_conn_text));
        // The "never" text shows because no updatetime is stored yet.
        assertEquals(a.getString(R.string.diag_last_sent, a.getString(R.string.diag_last_never)), text(a, R.id.diag_last_text));

        int[] fixes = {R.id.diag_perm_fix, R.id.diag_provider_fix, R.id.diag_battery_fix, R.id.diag_conn_fix, R.id.diag_advanced};
        String[] opens = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_WIRELESS_SETTINGS, null};
        for (int i = 0; i < fixes.length; i++) {
            // performClick returns true only when a click listener is set.
            assertTrue(a.findViewById(fixes[i]).performClick());
            android.content.Intent started = shadowOf(a).getNextStartedActivity();
            if (opens[i] != null) assertEquals(opens[i], started.getAction());
            else assertEquals(AdvancedActivity.class.getName(), started.getComponent().getClassName());
        }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // If no network was active at the start, a connected Wi-Fi network is built instead.
        shadowOf(cm).setActiveNetworkInfo(online != null ? online : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The expected text uses the same default formatter, so the check holds in any time zone
        // and locale.
        new ImportTrayPreferences(app).put("updatetime", 1700000000000L);
        // The screen re-reads its checks on resume.
        c.pause().resume();
        // Only the four problem fixes hide. The advanced button stays.
        for (int i = 0; i < 4; i++) assertEquals(View.GONE, a.findViewById(fixes[i]).getVisibility());
        assertEquals(a.getString(R.string.diag_conn_ok), text(a, R.id.diag_conn_text));
        assertEquals(a.getString(R.string.diag_last_sent, java.text.DateFormat.getDateTimeInstance()
                .format(new java.util.Date(1700000000000L))), text(a, R.id.diag_last_text));
    }

    @Test
    public void about_showsVersionAndBuildTime_andGoesBack() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(a.getString(R.string.about_version, BuildConfig.VERSION_NAME), text(a, R.id.about_version));
        assertEquals(a.getString(R.string.about_build, BuildConfig.BUILD_TIME), text(a, R.id.about_build));
        // The home button finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
