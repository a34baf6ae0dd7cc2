package app.talvevio;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.talvevio.net.ConnUtil;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.BatteryOpt;
import app.talvevio.tools.Permissions;

import java.text.DateFormat;
import java.util.Date;

/**
 * One line per condition that stops tracking, each with the button that fixes it, the time the
 * last location reached the server, and the entry to the advanced settings.
 */
public class DiagnosisActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.diag_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each return, as the fixes are made in the system's screens.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean providerOn = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        showLine(R.id.diag_perm_text, R.id.diag_perm_fix, Permissions.locationGranted(this),
                R.string.diag_perm_ok, R.string.diag_perm_bad);
        showLine(R.id.diag_provider_text, R.id.diag_provider_fix, providerOn,
                R.string.diag_provider_ok, R.string.diag_provider_bad);
        showLine(R.id.diag_battery_text, R.id.diag_battery_fix, !BatteryOpt.isEnabled(this),
                R.string.diag_battery_ok, R.string.diag_battery_bad);
        showLine(R.id.diag_conn_text, R.id.diag_conn_fix, ConnUtil.checkConn(this),
                R.string.diag_conn_ok, R.string.diag_conn_bad);

        long updateTime = new ImportTrayPreferences(this).getLong("updatetime", 0);
        ((TextView) findViewById(R.id.diag_last_text)).setText(getString(R.string.diag_last_sent,
                updateTime > 0 ? DateFormat.getDateTimeInstance().format(new Date(updateTime))
                        : getString(R.string.diag_last_never)));
    }

    private void showLine(int textId, int fixId, boolean ok, int okText, int badText) {
        TextView text = findViewById(textId);
        text.setText(ok ? okText : badText);
        text.setTextColor(ContextCompat.getColor(this, ok ? R.color.accent_green : R.color.accent_red));
        findViewById(fixId).setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    public void onPermissionFixClick(View v) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    public void onProviderFixClick(View v) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void onBatteryFixClick(View v) {
        BatteryOpt.setDontOptimize(this);
    }

    public void onConnFixClick(View v) {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public void onAdvancedClick(View v) {
        startActivity(new Intent(this, AdvancedActivity.class));
    }
}
