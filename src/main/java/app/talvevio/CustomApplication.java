/*
 * Sets up shared services when the process starts and offers helpers that other components reach
 * through the application object. onCreate initializes Firebase and Mobile Ads and creates
 * notification channels on Android O and later. It requests oid/sid from the server once, when the
 * phone permission and a connection are both present. It then fetches Firebase Remote Config and
 * stores the speed filter value in the adv_speed_filter_on preference. The class also holds one
 * lazily created interstitial ad and a permanent tracker notification, whose shown state is stored
 * under showTrackerNotify.
 */
package app.talvevio;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;

import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.NotifyTools;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.security.ParamsJuggler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

final public class CustomApplication extends MultiDexApplication {

    private static final String TAG = "MY_APP";
    /**
     * Set to 0 at creation; public so other components can read and write it.
     */
    public long mLastPause;
    private ImportTrayPreferences mAppPrefs;
    private Context mContext;
    private Notification mTrackerNotification;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Created by the first loadInterstitial call and reused after that.
     */
    private InterstitialAd mInterstitialAd = null;
    private String SPEED_FILTER_CONFIG_KEY = "speed_filter";

    /**
     * When no ad is loaded yet, this call only starts loading, so the ad appears on a later call.
     */
    public void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            loadInterstitial();
        }
    }

    /**
     * The first call creates the ad, attaches the close listener and loads it. Later calls reload
     * only when the current ad is not loaded, so a loaded ad is not requested again.
     */
    public void loadInterstitial() {
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(BuildConfig.INTERSTITIAL_AD_UNIT_ID);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing the ad is announced by a broadcast with action
                    // kidcontrol.updatebroadcast and the extra adClosed=true.
                    Intent intent = new Intent("kidcontrol.updatebroadcast");
                    intent.putExtra("adClosed", true);
                    sendBroadcast(intent);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        } else if (!mInterstitialAd.isLoaded()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public static void getOidSidRequest(final Context mContext) {
        final ImportTrayPreferences mPrefs = new ImportTrayPreferences(mContext);
        KCHttpClient.get(mContext, "/check", ParamsJuggler.juggleGetSrvrParams(AppID.getAppID(mContext)), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // oid and sid are read before the status check. A response missing either key
                    // therefore throws JSONException and stores nothing, even when status is 3.
                    int status = response.getInt("status");
                    int oid = response.getInt("oid");
                    int sid = response.getInt("sid");
                    if (status == 3) {
                        mPrefs.put("oid", oid);
                        mPrefs.put("sid", sid);
                        // Once set, this flag stops onCreate from repeating the request on later
                        // starts.
                        mPrefs.put("isSidOidAdded", true);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

        });
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mAppPrefs = new ImportTrayPreferences(getApplicationContext());
        mLastPause = 0;

        // Firebase must be initialized before FirebaseRemoteConfig.getInstance() is called below.
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(this, BuildConfig.ADMOB_APP_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotifyTools.createNotificationsChannels(CustomApplication.this);

        // Ask for SID OID only if Permission granted and we didn't yet
        if (!mAppPrefs.getBoolean("isSidOidAdded", false) && Permissions.phoneGranted(getApplicationContext()) && ConnUtil.checkConn(getApplicationContext())) {
            CustomApplication.getOidSidRequest(getApplicationContext());
        }

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        fetchParams();
    }

    private void fetchParams() {
        // A fetched config younger than this is served from cache. Developer mode lowers it to 0,
        // so each fetch goes to the server.
        long cacheExpiration = 7200; // 2 hours in seconds.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        mFirebaseRemoteConfig.activateFetched();
                    }
                    // Also runs after a failed fetch, so the preference receives the last
                    // activated value or the XML default.
                    applyRemoteConfig();
                });
    }

    private void applyRemoteConfig() {
        boolean speedFilterOn = mFirebaseRemoteConfig.getBoolean(SPEED_FILTER_CONFIG_KEY);
        mAppPrefs.put("adv_speed_filter_on", speedFilterOn);
    }

    public void showPermanentNotification() {
        mTrackerNotification = NotifyTools.getForegroundNotification(
                mContext,
                getString(R.string.service_status_running));

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        mNotificationManager.notify(NotificationID.PERMANENT_NOTIFICATION_ID, mTrackerNotification);
        // Recorded so that resumePermanentNotification shows the notification again.
        mAppPrefs.put("showTrackerNotify", true);
    }

    public void resumePermanentNotification() {
        // Defaults to true, so the notification is shown when no value has been stored yet.
        if (mAppPrefs.getBoolean("showTrackerNotify", true)) {
            showPermanentNotification();
        }
    }

    public void hidePermanentNotification() {
        // Only showPermanentNotification sets mTrackerNotification, so nothing is cancelled if the
        // notification was never shown in this process. The flag is cleared either way.
        if (mTrackerNotification != null) {
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
            mNotificationManager.cancel(NotificationID.PERMANENT_NOTIFICATION_ID);
        }
        mAppPrefs.put("showTrackerNotify", false);
    }

    public Context getContext() {
        return mContext;
    }

}
