package app.talvevio.net;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import app.talvevio.CustomApplication;
import app.talvevio.R;
import app.talvevio.blackbox.BlackBoxRecords;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.NotifyTools;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.security.XORencryption;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class KCSendService extends Service {

    private static final String TAG = "SEND_SERVICE";
    private ImportTrayPreferences mAppPrefs;
    private boolean LOG_ENABLED = false;
    private boolean USE_LBS_ENABLED = false;
    private boolean mServiceIsForeground = false;



    private boolean needSpeedLctn = false;

    public KCSendService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        needSpeedLctn = intent.getBooleanExtra(Constants.EXTRA_QUICK_LOCATION, false);
        mAppPrefs = new ImportTrayPreferences(getApplicationContext());
        LOG_ENABLED = mAppPrefs.getBoolean(Constants.PREF_WRITE_LOG, Constants.DEF_VAL_WRITE_LOG);
        USE_LBS_ENABLED = mAppPrefs.getBoolean(Constants.USE_LBS_PREF, Constants.USE_LBS_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            goForeground();
        }
        // send only if it's ready
        if(!mAppPrefs.getBoolean(Constants.READY_4_SEND_PREF, false) && !needSpeedLctn){
            stopService();
        } else {
            if (ConnUtil.checkConn(this)) {
                sendDataToServer();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ConnChangeJob.rescheduleConnJob(this, TAG, LOG_ENABLED);
                }
                // don't loose gps data if it was saved recently =)
                // 290000ms = 4.8min
                long bboxLastTimeMs = mAppPrefs.getLong(Constants.KC_BBOX_LAST_TIME, 0);
                if (mAppPrefs.getBoolean(Constants.KC_BBOX_IS_ENABLED, false) &&
                        (System.currentTimeMillis() - bboxLastTimeMs) > 290000) {
                    saveInBboxAndStopSelf();
                } else { stopService(); }
            }
        }
        return START_NOT_STICKY;
    }

    private void goForeground() {
        startForeground(NotificationID.PERMANENT_NOTIFICATION_ID, getNotification());
        mServiceIsForeground = true;
    }

    private Notification getNotification() {
        return NotifyTools.getForegroundNotification(getApplicationContext(),
                getString(R.string.server_data_transfer));
    }

    private void stopService() {
        if (mServiceIsForeground) {
            stopForeground(true);
            ((CustomApplication) getApplication()).resumePermanentNotification();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void saveInBboxAndStopSelf() {
        mAppPrefs.put(Constants.READY_4_SEND_PREF, false);
        // if there is no coords and LbS checking is not enabled - don't save =)
        if (mAppPrefs.getFloat(Constants.PREF_LATITUDE, 0) == 0
                && mAppPrefs.getFloat(Constants.PREF_LONGITUDE, 0) == 0
                && !USE_LBS_ENABLED) {
            stopService();
            return;
        }

        mAppPrefs.put(Constants.KC_BBOX_LAST_TIME, System.currentTimeMillis());

        BlackBoxRecords records = new BlackBoxRecords(this);
        records.open();
        records.createRecord();
        records.close();
        stopService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void sendDataToServer() {
        // a quick location request always sends the cell info
        if (needSpeedLctn) {
            USE_LBS_ENABLED = true;
        }
        // nothing to send without coords unless cell info is used
        if (mAppPrefs.getFloat(Constants.PREF_LATITUDE, 0) == 0
                && mAppPrefs.getFloat(Constants.PREF_LONGITUDE, 0) == 0
                && !USE_LBS_ENABLED) {
            mAppPrefs.put(Constants.READY_4_SEND_PREF, false);
            stopService();
            return;
        }

        RequestParams params = new RequestParams();
        Long locTime = mAppPrefs.getLong(Constants.PREF_LOCATION_TIME, 0);
        params.put("lts", Long.toString(locTime));
        params.put("lat", Double.toString(mAppPrefs.getFloat(Constants.PREF_LATITUDE, 0)));
        params.put("lng", Double.toString(mAppPrefs.getFloat(Constants.PREF_LONGITUDE, 0)));
        params.put("acc", Integer.toString(mAppPrefs.getInt(Constants.PREF_ACCURACY, 0)));
        params.put("alt", Integer.toString(mAppPrefs.getInt(Constants.PREF_ALTITUDE, 0)));
        params.put("dir", Integer.toString(mAppPrefs.getInt(Constants.PREF_DIRECTION,0)));
        params.put("sp", Integer.toString(mAppPrefs.getInt(Constants.PREF_SPEED,0)));
        params.put("bat", mAppPrefs.getInt(Constants.PREF_BAT_LEVEL, 0));
        params.put("zor", XORencryption.encrypt(AppID.getAppID(this)));
        params.put("ver", "g3.7.10");
        Long batTime = mAppPrefs.getLong(Constants.PREF_BAT_TIME, 0);
        params.put("bts", Long.toString(batTime));
        if (USE_LBS_ENABLED) {
            params.put("lac", mAppPrefs.getString(Constants.PREF_LAC, ""));
            params.put("cid", mAppPrefs.getString(Constants.PREF_CID, ""));
            params.put("mcc", mAppPrefs.getString(Constants.PREF_MCC, ""));
            params.put("mnc", mAppPrefs.getString(Constants.PREF_MNC, ""));
            Long tsgsmTime = mAppPrefs.getLong(Constants.PREF_CELL_TIME, 0);
            params.put("tsgsm", Long.toString(tsgsmTime));
            String lctnMethod = tsgsmTime > locTime ? "rawgsm" : mAppPrefs.getString(Constants.PREF_LOCATION_METHOD, "");
            params.put("lmt", lctnMethod);
        } else {
            params.put("lmt",mAppPrefs.getString(Constants.PREF_LOCATION_METHOD, ""));
        }
        params.put("sts", Long.toString(System.currentTimeMillis()));
        params.put("mod",mAppPrefs.getBoolean(Constants.PREF_OFF_MODE, false) ? 1 : 0);
        params.put("pnt", mAppPrefs.getBoolean(Constants.PREF_IS_PARENT, true) ? 1 : 0);
        params.put("ivl",mAppPrefs.getInt(Constants.CURR_INTERVAL_PREF,
                Constants.DEFAULT_INTERVAL));
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        params.put("tlm",mAppPrefs.getBoolean(Constants.CURR_GPS_STATUS_PREF, locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER))
                + ";" + mAppPrefs.getBoolean(Constants.CURR_CHRGNG_ST_PREF, false)
                + ";" + mAppPrefs.getString(Constants.CURR_NETWORK_PREF, "null") + ";"
                + mAppPrefs.getString(Constants.PREF_RCGNTN_ACTVTY,"null"));
        params.put("rng",mAppPrefs.getInt(Constants.PREF_RINGER_MODE, 0));
        params.put("scr",mAppPrefs.getInt(Constants.PREF_SCREEN_IS_ON, 0));
        String prmsGrntd = Permissions.locationGranted(this) ? "1" : "0";
        prmsGrntd += (Permissions.smsGranted(this) ? "1" : "0");
        prmsGrntd += (Permissions.storageGranted(this) ? "1" : "0");
        params.put("prm", prmsGrntd);
        KCHttpClient.get(getApplicationContext(), Constants.RECEIVER_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                KCHttpClient.debug(TAG, "sendDataToServer - success", Constants.RECEIVER_URL,
                        params, response, headers, statusCode, null);

                mAppPrefs.put(Constants.PREF_UPDATETIME, System.currentTimeMillis());
                mAppPrefs.put(Constants.READY_4_SEND_PREF, false);
                Intent intent = new Intent(Constants.BROADCAST_UPDATE_ACTION);
                sendBroadcast(intent);
                stopService();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                KCHttpClient.debug(TAG, "sendDataToServer - failure", Constants.RECEIVER_URL,
                        params, errorResponse, headers, statusCode, e);
                stopService();
            }
        });
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (KCSendService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
