package app.talvevio.blackbox;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.talvevio.CustomApplication;
import app.talvevio.R;
import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.tools.AppID;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.NotifyTools;
import app.talvevio.tools.security.XORencryption;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started when the connection returns: posts the black box records to the server and deletes
 * them once the server took them.
 */
public class BlackBoxService extends Service {

    private static final String TAG = "BLACKBOX_SERVICE";
    private boolean mServiceIsForeground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            goForeground();
        }

        BlackBoxRecords records = new BlackBoxRecords(this);
        JSONArray recordsArray = records.open() > 0 ? records.getAllRecords() : new JSONArray();
        records.close();
        if (recordsArray.length() == 0 || !ConnUtil.checkConn(this)) {
            stopService();
            return START_NOT_STICKY;
        }

        final long lastId = recordsArray.optJSONObject(recordsArray.length() - 1).optLong("id");
        StringEntity entity = null;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("zor", XORencryption.encrypt(AppID.getAppID(this)));
            jsonParams.put("records", recordsArray);
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (entity == null) {
            stopService();
            return START_NOT_STICKY;
        }

        KCHttpClient.postBboxData(getApplicationContext(), entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                KCHttpClient.debug(TAG, "postBboxData - success", Constants.BLACKBOX,
                        null, response, headers, statusCode, null);
                BlackBoxRecords sentRecords = new BlackBoxRecords(getApplicationContext());
                sentRecords.open();
                sentRecords.deleteRecordsUpTo(lastId);
                sentRecords.close();
                stopService();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                KCHttpClient.debug(TAG, "postBboxData - failure", Constants.BLACKBOX,
                        null, errorResponse, headers, statusCode, e);
                stopService();
            }
        });
        return START_NOT_STICKY;
    }

    private void goForeground() {
        startForeground(NotificationID.PERMANENT_NOTIFICATION_ID, NotifyTools.getForegroundNotification(
                getApplicationContext(), getString(R.string.server_data_transfer)));
        mServiceIsForeground = true;
    }

    private void stopService() {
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
            if (BlackBoxService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
