// Small working replacement for the Tray library's TrayPreferences (Tray is not served by any registry):
// one SharedPreferences file per module, every value stored as text so it reads back under any type it parses as.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.SharedPreferencesImport;
import net.grandcentrix.tray.core.TrayItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TrayPreferences {

    /** File that records which modules exist and at which version. */
    private static final String MODULES_FILE = "net.grandcentrix.tray.modules";
    private static final String MODULE_FILE_PREFIX = "net.grandcentrix.tray.module.";

    private final Context mContext;
    private final String mModule;
    private final SharedPreferences mStore;

    public TrayPreferences(final Context context, final String module, final int version) {
        mContext = context.getApplicationContext();
        mModule = module;
        // Plain SharedPreferences, so other processes miss these writes, unlike Tray, which shares
        // them through a ContentProvider.
        mStore = mContext.getSharedPreferences(MODULE_FILE_PREFIX + module, Context.MODE_PRIVATE);
        boolean created;
        synchronized (TrayPreferences.class) {
            SharedPreferences modules = mContext.getSharedPreferences(MODULES_FILE, Context.MODE_PRIVATE);
            // The stored version is never compared, so no onUpgrade or onDowngrade runs, unlike
            // Tray.
            created = !modules.contains(module);
            if (created) {
                modules.edit().putInt(module, version).commit();
            }
        }
        if (created) {
            onCreate(version);
        }
    }

    /** Runs once, the first time this module is created. */
    protected void onCreate(final int initialVersion) {
    }

    public Context getContext() {
        return mContext;
    }

    public boolean put(final String key, final String value) {
        return mStore.edit().putString(key, value).commit();
    }

    public boolean put(final String key, final boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(final String key, final int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(final String key, final long value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(final String key, final float value) {
        return put(key, String.valueOf(value));
    }

    public String getString(final String key, final String defaultValue) {
        return mStore.getString(key, defaultValue);
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        String value = mStore.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(final String key, final int defaultValue) {
        String value = mStore.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(final String key, final long defaultValue) {
        String value = mStore.getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public float getFloat(final String key, final float defaultValue) {
        String value = mStore.getString(key, null);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public Collection<TrayItem> getAll() {
        ArrayList<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
            items.add(new TrayItem(mModule, entry.getKey(), String.valueOf(entry.getValue())));
        }
        return items;
    }

    /** Moves the key out of the SharedPreferences file into this module; a key absent there is left alone. */
    public void migrate(final SharedPreferencesImport migration) {
        SharedPreferences source = migration.getSharedPreferences();
        Object value = source.getAll().get(migration.getPreviousKey());
        if (value == null) {
            return;
        }
        put(migration.getTrayKey(), String.valueOf(value));
        source.edit().remove(migration.getPreviousKey()).commit();
    }
}
