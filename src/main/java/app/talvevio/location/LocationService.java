package app.talvevio.location;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import app.talvevio.CustomApplication;
import app.talvevio.R;
import app.talvevio.net.KCSendService;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.GsmState;
import app.talvevio.tools.MyTestUtils;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.NotifyTools;
import app.talvevio.tools.Permissions;

/**
 * Started by the alarm: takes one location fix with the advanced settings' parameters, stores it
 * with the device state and hands it to KCSendService. Google's fused provider needs Play
 * services; the platform's GPS and network providers give the fix here.
 */
public class LocationService extends Service {

    private static final String TAG = "LOCATION_SERVICE";
    private ImportTrayPreferences mAppPrefs;
    private boolean LOG_ENABLED = false;
    private boolean mServiceIsForeground = false;
    private boolean mWaitingForFix = false;
    private LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mWaitTimeout = () -> saveStateAndSend("no fix in time");
    private final LocationListenerCompat mGpsListener = this::onNewLocation;
    private final LocationListenerCompat mNetworkListener = this::onNewLocation;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mAppPrefs = new ImportTrayPreferences(getApplicationContext());
        LOG_ENABLED = mAppPrefs.getBoolean(Constants.PREF_WRITE_LOG, Constants.DEF_VAL_WRITE_LOG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            goForeground();
        }
        // a run is already waiting for its fix
        if (mWaitingForFix) return START_NOT_STICKY;

        if (!Permissions.locationGranted(this)) {
            NotifyTools.showNeedPermissionNotification(this, getString(R.string.lctn_need_permission));
            stopService();
            return START_NOT_STICKY;
        }

        // the cell is read before the wait, so only a fix sent again after the wait is older than it
        if (mAppPrefs.getBoolean(Constants.USE_LBS_PREF, Constants.USE_LBS_DEFAULT)) {
            GsmState gsmState = new GsmState(this);
            gsmState.loadData();
            mAppPrefs.put(Constants.PREF_MCC, gsmState.getMcc());
            mAppPrefs.put(Constants.PREF_MNC, gsmState.getMnc());
            mAppPrefs.put(Constants.PREF_LAC, gsmState.getLac());
            mAppPrefs.put(Constants.PREF_CID, gsmState.getCid());
            mAppPrefs.put(Constants.PREF_CELL_TIME, gsmState.getTime());
        }

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsOn && !networkOn) {
            NotifyTools.showLocationOffNotification(this);
            // battery, network and cell info still go to the server
            saveStateAndSend("location is off");
            return START_NOT_STICKY;
        }

        int waitMs = mAppPrefs.getInt(Constants.PREF_LCTN_REQ_WAIT_MS, Constants.DEF_VAL_WAIT_MS);
        LocationRequestCompat.Builder builder = new LocationRequestCompat.Builder(
                mAppPrefs.getInt(Constants.PREF_LCTN_REQ_INT_MS, Constants.DEF_VAL_INT_MS))
                .setMinUpdateIntervalMillis(mAppPrefs.getInt(Constants.PREF_LCTN_REQ_FAST_MS, Constants.DEF_VAL_FAST_MS))
                .setDurationMillis(waitMs)
                .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY);
        if (mAppPrefs.getBoolean(Constants.PREF_LCTN_REQ_ONCE_UPDATE, false)) {
            builder.setMaxUpdates(1);
        }
        LocationRequestCompat request = builder.build();

        mWaitingForFix = true;
        if (gpsOn) {
            LocationManagerCompat.requestLocationUpdates(mLocationManager, LocationManager.GPS_PROVIDER,
                    request, ContextCompat.getMainExecutor(this), mGpsListener);
        }
        if (networkOn) {
            LocationManagerCompat.requestLocationUpdates(mLocationManager, LocationManager.NETWORK_PROVIDER,
                    request, ContextCompat.getMainExecutor(this), mNetworkListener);
        }
        mHandler.postDelayed(mWaitTimeout, waitMs);
        return START_NOT_STICKY;
    }

    private void goForeground() {
        startForeground(NotificationID.PERMANENT_NOTIFICATION_ID,
                NotifyTools.getForegroundNotification(getApplicationContext(), getString(R.string.lctn_search_ntfctn)));
        mServiceIsForeground = true;
    }

    private void onNewLocation(Location location) {
        if (!mWaitingForFix) return;
        if (isTooFast(location)) {
            if (LOG_ENABLED) {
                MyTestUtils.saveLogDataInFile(true, TAG + ": speed filter dropped " + location.getProvider()
                        + " " + location.getLatitude() + "," + location.getLongitude());
            }
            return;
        }
        mAppPrefs.put(Constants.PREF_LATITUDE, (float) location.getLatitude());
        mAppPrefs.put(Constants.PREF_LONGITUDE, (float) location.getLongitude());
        mAppPrefs.put(Constants.PREF_ACCURACY, Math.round(location.getAccuracy()));
        mAppPrefs.put(Constants.PREF_ALTITUDE, (int) Math.round(location.getAltitude()));
        mAppPrefs.put(Constants.PREF_DIRECTION, Math.round(location.getBearing()));
        // m/s to km/h
        mAppPrefs.put(Constants.PREF_SPEED, Math.round(location.getSpeed() * 3.6f));
        mAppPrefs.put(Constants.PREF_LOCATION_TIME, location.getTime());
        mAppPrefs.put(Constants.PREF_LOCATION_METHOD, location.getProvider());
        saveStateAndSend(location.getProvider() + " " + location.getLatitude() + ","
                + location.getLongitude() + " acc " + location.getAccuracy());
    }

    /**
     * A fix that would mean moving faster than the speed limit (km/h) from the last stored fix is
     * not believed.
     */
    private boolean isTooFast(Location location) {
        if (!mAppPrefs.getBoolean(Constants.PREF_SPEED_FILTER_ENABLED, true)) return false;
        float lastLat = mAppPrefs.getFloat(Constants.PREF_LATITUDE, 0);
        float lastLng = mAppPrefs.getFloat(Constants.PREF_LONGITUDE, 0);
        long lastTime = mAppPrefs.getLong(Constants.PREF_LOCATION_TIME, 0);
        if ((lastLat == 0 && lastLng == 0) || location.getTime() <= lastTime) return false;

        float[] distance = new float[1];
        Location.distanceBetween(lastLat, lastLng, location.getLatitude(), location.getLongitude(), distance);
        double speedKmh = (distance[0] / 1000.0) / ((location.getTime() - lastTime) / 3600000.0);
        return speedKmh > mAppPrefs.getInt(Constants.PREF_SPEED_FILTER_LIMIT, Constants.SPEED_LIMIT_KMH_DEFAULT);
    }

    /**
     * Stores the device state next to the location, marks it ready and lets KCSendService send it.
     */
    private void saveStateAndSend(String logLine) {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            mAppPrefs.put(Constants.PREF_BAT_LEVEL, level);
            mAppPrefs.put(Constants.PREF_BAT_TIME, System.currentTimeMillis());
            mAppPrefs.put(Constants.CURR_CHRGNG_ST_PREF, status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mAppPrefs.put(Constants.CURR_GPS_STATUS_PREF, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        mAppPrefs.put(Constants.CURR_NETWORK_PREF, networkInfo == null ? "null" : networkInfo.getTypeName());
        mAppPrefs.put(Constants.PREF_RINGER_MODE, ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        mAppPrefs.put(Constants.PREF_SCREEN_IS_ON, ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive() ? 1 : 0);

        if (LOG_ENABLED) {
            MyTestUtils.saveLogDataInFile(true, TAG + ": " + logLine);
        }

        mAppPrefs.put(Constants.READY_4_SEND_PREF, true);
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), KCSendService.class));
        stopService();
    }

    private void stopService() {
        if (mWaitingForFix) {
            mWaitingForFix = false;
            mHandler.removeCallbacks(mWaitTimeout);
            LocationManagerCompat.removeUpdates(mLocationManager, mGpsListener);
            LocationManagerCompat.removeUpdates(mLocationManager, mNetworkListener);
        }
        if (mServiceIsForeground) {
            stopForeground(true);
            ((CustomApplication) getApplication()).resumePermanentNotification();
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
