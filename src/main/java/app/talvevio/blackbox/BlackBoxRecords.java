package app.talvevio.blackbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The black box: locations kept while the device is offline, until BlackBoxService uploads them.
 * A record holds the values KCSendService would have sent, under the same names.
 */
public class BlackBoxRecords {

    private static final String DB_NAME = "blackbox.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "records";
    private static final String ID = "_id";
    private static final String[] FIELDS = {"lts", "lat", "lng", "acc", "alt", "dir", "sp", "bat", "bts",
            "lmt", "mcc", "mnc", "lac", "cid", "tsgsm"};

    private final Context mContext;
    private final SQLiteOpenHelper mDbHelper;
    private SQLiteDatabase mDb;

    public BlackBoxRecords(Context context) {
        mContext = context;
        mDbHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
                for (String field : FIELDS) sql.append(", ").append(field).append(" TEXT");
                db.execSQL(sql.append(")").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Opens the store and returns how many records it holds.
     */
    public int open() {
        mDb = mDbHelper.getWritableDatabase();
        return (int) DatabaseUtils.queryNumEntries(mDb, TABLE);
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Stores the current location and device state from the preferences.
     */
    public void createRecord() {
        ImportTrayPreferences appPrefs = new ImportTrayPreferences(mContext);
        ContentValues values = new ContentValues();
        values.put("lts", Long.toString(appPrefs.getLong(Constants.PREF_LOCATION_TIME, 0)));
        values.put("lat", Double.toString(appPrefs.getFloat(Constants.PREF_LATITUDE, 0)));
        values.put("lng", Double.toString(appPrefs.getFloat(Constants.PREF_LONGITUDE, 0)));
        values.put("acc", Integer.toString(appPrefs.getInt(Constants.PREF_ACCURACY, 0)));
        values.put("alt", Integer.toString(appPrefs.getInt(Constants.PREF_ALTITUDE, 0)));
        values.put("dir", Integer.toString(appPrefs.getInt(Constants.PREF_DIRECTION, 0)));
        values.put("sp", Integer.toString(appPrefs.getInt(Constants.PREF_SPEED, 0)));
        values.put("bat", Integer.toString(appPrefs.getInt(Constants.PREF_BAT_LEVEL, 0)));
        values.put("bts", Long.toString(appPrefs.getLong(Constants.PREF_BAT_TIME, 0)));
        values.put("lmt", appPrefs.getString(Constants.PREF_LOCATION_METHOD, ""));
        values.put("mcc", appPrefs.getString(Constants.PREF_MCC, ""));
        values.put("mnc", appPrefs.getString(Constants.PREF_MNC, ""));
        values.put("lac", appPrefs.getString(Constants.PREF_LAC, ""));
        values.put("cid", appPrefs.getString(Constants.PREF_CID, ""));
        values.put("tsgsm", Long.toString(appPrefs.getLong(Constants.PREF_CELL_TIME, 0)));
        mDb.insert(TABLE, null, values);
    }

    /**
     * All records, oldest first, each with its "id".
     */
    public JSONArray getAllRecords() {
        JSONArray records = new JSONArray();
        try (Cursor cursor = mDb.query(TABLE, null, null, null, null, null, ID)) {
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                record.put("id", cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                for (String field : FIELDS) {
                    record.put(field, cursor.getString(cursor.getColumnIndexOrThrow(field)));
                }
                records.put(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Deletes the records up to and including the given id (those the server took).
     */
    public void deleteRecordsUpTo(long lastId) {
        mDb.delete(TABLE, ID + " <= ?", new String[]{Long.toString(lastId)});
    }

    public void deleteAllRecords() {
        mDb.delete(TABLE, null, null);
    }
}
