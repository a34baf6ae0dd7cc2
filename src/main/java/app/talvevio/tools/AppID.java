/*
 * Derives a per-install identifier from the secure Android ID and the SIM serial, and caches it
 * under the "appID" key in ImportTrayPreferences. It also reports the device name and OS release.
 * getAppID reads the cache first and calls saveAppId only when the stored value is empty, so the
 * identifier stays the same until that preference is cleared.
 */
package app.talvevio.tools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.talvevio.prefs.ImportTrayPreferences;

import java.util.UUID;

public class AppID {

    private static String[] badIDs = {"", "0", "00", "00000000", "000000000000000", "012345678912345",
            "353919025680145",
            "352662063405493",
            "75209",
            "75284",
            "352912", "1066456", "1197022", "1187867", "1305460", "1166722", "2193186",
            "355775091803492",
            "357657073922979",
    };
    public static String saveAppId(Context context) {
        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmID;
        try {
            // Concatenating with "" turns a null serial into the text "null", so hashCode below
            // never sees null.
            tmID = "" + tm.getSimSerialNumber();
        } catch (SecurityException e) {
            // without the phone permission, or from Android 10 on, the serial is not readable: as a null one
            tmID = "null";
        }
        String androidID = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Each int hash is widened to a long for one half of the UUID: hashes 1 and 2 give
        // 00000000-0000-0001-0000-000000000002, and a negative hash sign-extends, filling the
        // upper digits of its half with f.
        String deviceUUID = new UUID(androidID.hashCode(), tmID.hashCode()).toString();
        ImportTrayPreferences store = new ImportTrayPreferences(context);
        store.put("appID", deviceUUID); // save appID
        return deviceUUID;
    }
    // Keep appID constant till app data will be removed
    public static String getAppID(Context context){
        ImportTrayPreferences store = new ImportTrayPreferences(context);
        String appID = store.getString("appID", "");
        // Only an empty stored value triggers generation; a null is returned unchanged.
        if(appID != null)
            if(appID.equals(""))
                appID = saveAppId(context);
        return appID;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "Maker" with model "Maker M1" gives "Maker M1",
        // and with model "M1" also gives "Maker M1". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
