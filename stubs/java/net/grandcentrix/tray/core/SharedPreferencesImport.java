// Small working replacement for the Tray library's SharedPreferencesImport (Tray is not served by any registry):
// names one key of a SharedPreferences file for TrayPreferences.migrate to move.
package net.grandcentrix.tray.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesImport {

    private final Context mContext;
    private final String mSharedPrefsName;
    private final String mSharedPrefsKey;
    private final String mTrayKey;

    public SharedPreferencesImport(final Context context, final String sharedPreferencesName,
            final String sharedPreferencesKey, final String trayKey) {
        mContext = context;
        mSharedPrefsName = sharedPreferencesName;
        mSharedPrefsKey = sharedPreferencesKey;
        mTrayKey = trayKey;
    }

    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(mSharedPrefsName, Context.MODE_PRIVATE);
    }

    public String getPreviousKey() {
        return mSharedPrefsKey;
    }

    public String getTrayKey() {
        return mTrayKey;
    }
}
