package app.talvevio.prefs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.talvevio.R;
import app.talvevio.tools.AccInfoStruct;

/**
 * Static shortcuts to the app's stored settings (the Tray module {@link ImportTrayPreferences}).
 */
public class SharedPrefsHelper {

    // one confirmation flag per product id: this prefix + product id
    private static final String PURCHASE_CONFIRMED_PREFIX = "premCnfrmSuccess_";

    // notification vibration patterns in the order of R.array.vibro_arr: off, default, short, long
    private static final long[][] VIBRATE_PATTERNS = {
            {0},
            {0, 300, 200, 300},
            {0, 150},
            {0, 1000}
    };

    public static boolean getPolicyConsentPref(Context context) {
        return new ImportTrayPreferences(context).getBoolean(Constants.CONSENT_TO_POLICY_PREF, false);
    }

    public static void setPolicyConsentPref(Context context, boolean consent) {
        new ImportTrayPreferences(context).put(Constants.CONSENT_TO_POLICY_PREF, consent);
    }

    /**
     * Stores the account info as the server gives it: "account_type:payload:info".
     */
    public static void putAccInfoPref(Context context, String accInfo) {
        new ImportTrayPreferences(context).put(Constants.ACC_STATUS_INFO, accInfo);
    }

    /**
     * Reads the stored "account_type:payload:info"; an account type that doesn't parse counts as
     * the community account (0).
     */
    public static AccInfoStruct getAccInfoPref(Context context) {
        String stored = new ImportTrayPreferences(context).getString(Constants.ACC_STATUS_INFO, Constants.ACC_STATUS_INFO_DFLT);
        // The limit of 3 keeps any further colons inside the info part, so "1:p:a:b" splits into
        // "1", "p" and "a:b". A null value becomes "", which yields one empty part.
        String[] parts = (stored == null ? "" : stored).split(":", 3);
        int status;
        try {
            status = Integer.parseInt(parts[0].trim());
        } catch (NumberFormatException e) {
            // This also covers an empty or missing value, because parseInt("") throws.
            status = Constants.ACC_TYPE_DEFAULT;
        }
        // A field that is missing from the stored text comes back as null.
        return new AccInfoStruct(status, parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
    }

    public static boolean getPurchaseIsConfirmed(Context context, String productId) {
        // The key is per product id. A product that was never confirmed reads as false.
        return new ImportTrayPreferences(context).getBoolean(PURCHASE_CONFIRMED_PREFIX + productId, false);
    }

    public static void setPurchaseIsConfirmed(Context context, String productId) {
        new ImportTrayPreferences(context).put(PURCHASE_CONFIRMED_PREFIX + productId, true);
    }

    /**
     * The chosen notification sound; the app's own sound by default, null (silent) when the user
     * picked none.
     */
    public static Uri getNotifySoundUriFromPref(Context context) {
        String sound = new ImportTrayPreferences(context).getString(Constants.NTFCTN_SOUND_PREF,
                "android.resource://" + context.getPackageName() + "/" + R.raw.kid_control_sound_1);
        // A stored empty string means the user picked no sound, so the notification is silent
        // rather than using the default.
        return sound == null || sound.isEmpty() ? null : Uri.parse(sound);
    }

    /**
     * The vibration pattern for the chosen entry of R.array.vibro_arr (off, default, short, long).
     */
    public static long[] getNotifyVibratePref(Context context) {
        int vibrate = new ImportTrayPreferences(context).getInt(Constants.NTFCTN_VIBRT_PREF, Constants.NTFCTN_VIBRATE_DEFAULT);
        // A stored index outside the table, for example one kept from a longer list, falls back to
        // the default instead of throwing ArrayIndexOutOfBoundsException.
        if (vibrate < 0 || vibrate >= VIBRATE_PATTERNS.length) {
            vibrate = Constants.NTFCTN_VIBRATE_DEFAULT;
        }
        // This returns the shared static array, so callers must not modify it.
        return VIBRATE_PATTERNS[vibrate];
    }

    /**
     * Marks now as the start of waiting for a watch being added (AddDeviceActivity shows the timer).
     */
    public static void setupWatchWaitingTimerStart(Context context) {
        new ImportTrayPreferences(context).put(Constants.PREF_ADD_WATCH_TIMER_START, System.currentTimeMillis());
    }

    public static void resetWatchWaitingTimerStart(Context context) {
        // Storing 0L keeps the stored value a long, the same type as the start time.
        new ImportTrayPreferences(context).put(Constants.PREF_ADD_WATCH_TIMER_START, 0L);
    }

    /**
     * The store page of this app at the given address (market:// or web).
     */
    public static Intent rateIntentForUrl(Context context, String url) {
        // The id query is appended to url as given, so url must not already carry a query.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                String.format("%s?id=%s", url, context.getPackageName())));
        // NO_HISTORY keeps the store page off the back stack. MULTIPLE_TASK with NEW_DOCUMENT
        // opens it as a separate task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }

    /**
     * True when the web app's second addresses (the _2 fields of BuildConfig) are the ones to use.
     */
    public static boolean useGoOrGo2(Context context) {
        return new ImportTrayPreferences(context).getBoolean(Constants.GO_GO2_PREF, false);
    }
}
