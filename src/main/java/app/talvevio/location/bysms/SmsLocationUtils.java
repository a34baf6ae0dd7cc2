package app.talvevio.location.bysms;

import android.content.Context;

import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request that tells the server to wait for a child's location by SMS, kept until the server
 * has taken it so that it can be sent again when the connection returns.
 */
public class SmsLocationUtils {

    // the last wait request the server has not taken yet, "" when none
    private static final String PREF_GETL_WAIT_REQUEST = "getl_wait_req";
    // the waiting screen's six minutes (SmsLocationWaitingFragment's countdown)
    static final long GETL_WAITING_TIME_MS = 360000;

    /**
     * Tells the server to wait for the location of the child (sid, oid) asked by SMS at phone.
     */
    static void postWaitSmsLocation(Context context, int sid, int oid, String phone) {
        ImportTrayPreferences prefs = new ImportTrayPreferences(context);

        JSONObject request = new JSONObject();
        try {
            request.put("email", prefs.getString(Constants.PREF_EMAIL, ""));
            request.put("sid", sid);
            request.put("oid", oid);
            request.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        prefs.put(PREF_GETL_WAIT_REQUEST, request.toString());
        postWaitRequest(context, request.toString());
    }

    /**
     * Called when the connection returns: a wait request of a #getl sent within the waiting
     * screen's six minutes that could not reach the server is sent again.
     */
    public static void checkLastGetlSmsResult(Context context) {
        ImportTrayPreferences prefs = new ImportTrayPreferences(context);

        String request = prefs.getString(PREF_GETL_WAIT_REQUEST, "");
        long lastGetlTime = prefs.getLong(Constants.PREF_LAST_GETL_TIME, 0);
        if (!request.isEmpty() && System.currentTimeMillis() - lastGetlTime < GETL_WAITING_TIME_MS) {
            postWaitRequest(context, request);
        }
    }

    private static void postWaitRequest(Context context, final String request) {
        StringEntity entity;
        try {
            entity = new StringEntity(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        final Context appContext = context.getApplicationContext();
        KCHttpClient.postWaitSmsLocation(appContext, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The server has it; a newer request stored meanwhile stays.
                ImportTrayPreferences prefs = new ImportTrayPreferences(appContext);
                if (request.equals(prefs.getString(PREF_GETL_WAIT_REQUEST, ""))) {
                    prefs.put(PREF_GETL_WAIT_REQUEST, "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Stays stored for checkLastGetlSmsResult.
            }
        });
    }
}
