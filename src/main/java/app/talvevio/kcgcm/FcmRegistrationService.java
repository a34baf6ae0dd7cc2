/*
 * Registers the device's current Firebase messaging token with a server whose base URL comes from
 * the srvr preference, as queued background work. enqueueWork schedules onHandleWork, which
 * fetches the token, prefixes it, and posts it through sendRegistrationToServer. That method uses
 * a synchronous HTTP client on the worker thread, so a failed request throws back into
 * onHandleWork. The outcome is stored in the sentTokenToServer preference, and a local
 * registrationComplete broadcast follows either way.
 */
package app.talvevio.kcgcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.security.ParamsJuggler;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

import java.util.Objects;

public class FcmRegistrationService extends JobIntentService {
    private static final String TAG = "RegIntentService";

    /**
     * JobIntentService expects one fixed job id per service class, so every enqueue uses this
     * constant.
     */
    public static final int FCM_REG_JOB_ID = 8120;

    private ImportTrayPreferences mAppPrefs;

    public static void enqueueWork(Context context) {
        enqueueWork(context, FcmRegistrationService.class, FCM_REG_JOB_ID, new Intent(context,
                FcmRegistrationService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Created before the try so the catch block can also record the failed outcome.
        mAppPrefs = new ImportTrayPreferences(getApplicationContext());
        try {
            // TAG is a compile-time constant string, so every call locks the same interned object
            // and token registrations run one at a time within the process.
            synchronized (TAG) {
                FirebaseInstanceId reg = FirebaseInstanceId.getInstance();
                // Before a token exists, requireNonNull throws here; the catch then stores false
                // and the broadcast is still sent.
                String token = "kcfcm:" + Objects.requireNonNull(reg.getToken(), "no FCM token yet");

                sendRegistrationToServer(token);

                Log.e(TAG, "FCM Registration Token sent");
                mAppPrefs.put("sentTokenToServer", true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
            mAppPrefs.put("sentTokenToServer", false);
        }
        // Sent after both success and failure, so receivers can learn the result only from
        // sentTokenToServer.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void sendRegistrationToServer(String token) {
        String srvr = mAppPrefs.getString("srvr", "http://s4.tracker.example/");
        final String registerUrl = srvr + "/gcm/register/";
        // ParamsJuggler packs the stored app id and the prefixed token into the request
        // parameters.
        RequestParams params = ParamsJuggler.juggleGcmRegParams(mAppPrefs.getString("appID", ""), token);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, "New FCM token is sent: " + registerUrl);
            }
            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, "Failure: " + registerUrl);
                throw new IllegalStateException("Failure: " + registerUrl, error); // synchronous: reaches onHandleWork's catch
            }
        };
        handler.setUseSynchronousMode(true); //keep everything in one thread
        SyncHttpClient client = new SyncHttpClient();
        // The handler runs synchronously, so post returns only after onSuccess or onFailure has
        // run and the caller's success flag is not written early.
        client.post(registerUrl, params, handler);
    }
}
