/*
 * Copies a fixed set of keys from one SharedPreferences file into a Tray preferences module named
 * "imported" at version 1. When Tray calls onCreate for the module, the class first runs the
 * superclass setup and then calls importSharedPreferencesWithLogging. That method counts the
 * entries in the SharedPreferences file, runs importSharedPreferences, and then counts both the
 * Tray items and the SharedPreferences entries again. importSharedPreferences issues one migrate
 * call per key, each built from a SharedPreferencesImport that reads from the same file name and
 * writes under an identical key. The file name is a literal in every import and in the logging
 * method, so all of them must change together.
 */
package app.talvevio.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.TrayPreferences;
import net.grandcentrix.tray.core.SharedPreferencesImport;
import net.grandcentrix.tray.core.TrayItem;

/**
 * A TrayPreferences module whose only added behaviour is the import done in onCreate; reads and
 * writes otherwise go through the inherited TrayPreferences API.
 */
public class ImportTrayPreferences extends TrayPreferences {
    private static final String TAG = ImportTrayPreferences.class.getSimpleName();

    private Context mContext;

    /**
     * Creates a new module called "imported" with version {@code 1}.
     *
     * @param context used to access the {@link android.content.SharedPreferences}
     */
    public ImportTrayPreferences(final Context context) {
        // The module name given here is the Tray module that receives every imported key, so the
        // items counted after the import all belong to it.
        super(context, "imported", 1);
        mContext = context;
    }


    @Override
    protected void onCreate(final int initialVersion) {
        // Calling super first keeps the base-class onCreate behaviour before the import is added;
        // initialVersion is not consulted, so the import runs whenever Tray invokes this callback.
        super.onCreate(initialVersion);
        importSharedPreferencesWithLogging();
    }

    /**
     * Runs one migrate call per key, in the listed order, and each SharedPreferencesImport names
     * the source file, the key to read there and the Tray key to write. In every line the Tray key
     * is the same string as the source key. Only keys listed here are imported, so any other key
     * in the file needs its own line before it can reach this module.
     */
    private void importSharedPreferences() {
        // Start and end markers bracket the whole run in the log, so a start marker with no end
        // marker shows that one of the migrate calls threw.
        Log.e(TAG, "start migration");
        // The migrate calls share no state in this class, so a line can be added or reordered
        // without changing what the other lines import.
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "currGpsStatus", "currGpsStatus"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "currChrgStatus", "currChrgStatus"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "currNtwrkIs", "currNtwrkIs"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "lstUpdtCheck", "lstUpdtCheck"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "updateLater", "updateLater"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "addUsrShowed", "addUsrShowed"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "addGfncShowed", "addGfncShowed"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "whatsNewShow", "whatsNewShow"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "kcGfNtfShwd1", "kcGfNtfShwd1"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "kcGfNtfShwd2", "kcGfNtfShwd2"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "kcGfncsAmnt", "kcGfncsAmnt"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "accStatInfo", "accStatInfo"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "kcBboxIsOn", "kcBboxIsOn"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "bboxLastTs", "bboxLastTs"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "useBboxShowed", "useBboxShowed"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "premCnfrmSuccess", "premCnfrmSuccess"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "kcRmAdsPref", "kcRmAdsPref"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "sosTmstmp", "sosTmstmp"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "srvr", "srvr"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "pflag", "pflag"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "intervalInMinutes", "intervalInMinutes"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "dnt_show_star", "dnt_show_star"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "map4child", "map4child"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "ntf_vibro", "ntf_vibro"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "ntf_sound", "ntf_sound"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "receiveNotification", "receiveNotification"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "useLbs", "useLbs"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "readyforsend", "readyforsend"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "forcereloadwv", "forcereloadwv"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "rcgntn_actvty", "rcgntn_actvty"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "rcgntn_tmstmp", "rcgntn_tmstmp"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "askLctnSttngs", "askLctnSttngs"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "sentTokenToServer", "sentTokenToServer"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "gogo2", "gogo2"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "firstTimeLoadingFlag", "firstTimeLoadingFlag"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "appID", "appID"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "appVersion", "appVersion"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "offMode", "offMode"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "isLogin", "isLogin"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "email", "email"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "name", "name"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "token", "token"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "oid", "oid"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "sid", "sid"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "updatetime", "updatetime"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "locationTime", "locationTime"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "latitude", "latitude"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "longitude", "longitude"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "accuracy", "accuracy"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "altitude", "altitude"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "direction", "direction"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "speed", "speed"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "locationmethod", "locationmethod"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "batteryLevel", "batteryLevel"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "batteryTime", "batteryTime"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "lac", "lac"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "cid", "cid"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "mcc", "mcc"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "mnc", "mnc"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "tsgsm", "tsgsm"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "adv_wr_log", "adv_wr_log"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "adv_wait", "adv_wait"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "adv_lctn_int", "adv_lctn_int"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "adv_lctn_fast", "adv_lctn_fast"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "adv_once_update", "adv_once_update"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "isParent", "isParent"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "isSidOidAdded", "isSidOidAdded"));
        migrate(new SharedPreferencesImport(getContext(), "ru.kidcontrol.gpstracker.prefs", "fgTrackingFlag", "fgTrackingFlag"));
        Log.e(TAG, "end migration");
    }

    /**
     * Wraps importSharedPreferences with item counts so the log shows the file size before, the
     * module size after, and the file size after. For example, 10 entries before and 4 after would
     * mean the run took 6 keys out of the file.
     */
    private void importSharedPreferencesWithLogging() {
        // Opens the same file name that every import reads from; with a different name the counts
        // would describe a file other than the one migrated.
        SharedPreferences sp = getContext().getSharedPreferences("ru.kidcontrol.gpstracker.prefs", Context.MODE_PRIVATE);
        // Only the size of this snapshot is used, and it is taken before any import runs.
        Map<String, ?> spBeforeMigration = new HashMap<>(sp.getAll());
        Log.v(TAG, spBeforeMigration.size() + " items in sharedPreferences");

        importSharedPreferences();

        // This getAll belongs to the Tray module, so it counts every item stored in "imported",
        // including any stored before this run, not only the keys moved by this call.
        List<TrayItem> allMigrated = new ArrayList<>(this.getAll());
        Log.v(TAG, "imported " + allMigrated.size() + " items");

        // Read again after the imports, so the difference from the first count shows how many keys
        // left the file during the run.
        Map<String, ?> spAfterMigration = new HashMap<>(sp.getAll());
        Log.v(TAG, spAfterMigration.size() + " items in sharedPreferences");
    }
}
