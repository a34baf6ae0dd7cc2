package app.talvevio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.talvevio.location.LocationUtils;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.widget.MyWidget;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Sends the SOS alarm to the family: at once when opened from the widget while signed in, otherwise on the button.
 */
public class SosActivity extends AppCompatActivity {

    private ImportTrayPreferences mAppPrefs;
    private Button mSosButton;
    private TextView mStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);
        mAppPrefs = new ImportTrayPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mStatusText = findViewById(R.id.sos_status);
        mSosButton = findViewById(R.id.sos_button);
        mSosButton.setOnClickListener(v -> sendSos());

        // signed out, the widget sends nothing, as LoginRegActivity's start_sos action
        if (getIntent().getBooleanExtra(MyWidget.WIDGET_EXTRA, false)) {
            if (mAppPrefs.getBoolean(Constants.PREF_IS_LOGIN, false)) sendSos();
            else finish();
        }
    }

    private void sendSos() {
        mSosButton.setEnabled(false);
        mStatusText.setText(R.string.sos_sending);

        StringEntity entity = null;
        try {
            JSONObject json = new JSONObject();
            json.put("email", mAppPrefs.getString(Constants.PREF_EMAIL, ""));
            json.put("sid", mAppPrefs.getInt(Constants.PREF_SID, 0));
            json.put("oid", mAppPrefs.getInt(Constants.PREF_OID, 0));
            json.put("id", AppID.getAppID(this));
            json.put("lat", mAppPrefs.getFloat(Constants.PREF_LATITUDE, 0));
            json.put("lng", mAppPrefs.getFloat(Constants.PREF_LONGITUDE, 0));
            json.put("acc", mAppPrefs.getInt(Constants.PREF_ACCURACY, 0));
            json.put("lts", mAppPrefs.getLong(Constants.PREF_LOCATION_TIME, 0));
            json.put("bat", mAppPrefs.getInt(Constants.PREF_BAT_LEVEL, 0));
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            onSosFailed();
            return;
        }

        KCHttpClient.postSosData(this, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mStatusText.setText(R.string.sos_sent);
                mSosButton.setEnabled(true);
                if (mAppPrefs.getLong(Constants.KC_SOSTIME_PREF, 0) == 0) {
                    mAppPrefs.put(Constants.KC_SOSTIME_PREF, System.currentTimeMillis());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSosFailed();
            }
        });
        LocationUtils.sendQuickLocation(this);
    }

    private void onSosFailed() {
        mStatusText.setText(R.string.sos_failed);
        mSosButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
    }
}
