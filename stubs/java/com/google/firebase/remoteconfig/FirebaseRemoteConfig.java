// Stand-in for Firebase Remote Config: no config server here. Reads the defaults XML for real, and every fetch
// completes unsuccessfully, so values come from the defaults.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private final Map<String, String> mDefaults = new HashMap<>();
    private final FirebaseRemoteConfigInfo mInfo = new FirebaseRemoteConfigInfo();

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    /** Reads a defaults file of the form {@code <defaultsMap><entry><key>k</key><value>v</value></entry></defaultsMap>}. */
    public void setDefaults(int resourceId) {
        Context context = mApp.getApplicationContext();
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) defaults.put(key, value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "could not read the defaults", e);
            return;
        }
        synchronized (mDefaults) {
            mDefaults.clear();
            mDefaults.putAll(defaults);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mInfo.setConfigSettings(settings);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return mInfo;
    }

    /** There is no config server: the returned task has already completed unsuccessfully. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.i(TAG, "fetch: no config server, keeping the defaults");
        return Task.failed(new Exception("no Remote Config server here"));
    }

    /** Nothing is ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    public boolean getBoolean(String key) {
        String value;
        synchronized (mDefaults) {
            value = mDefaults.get(key);
        }
        return value != null && TRUE.matcher(value).matches();
    }
}
