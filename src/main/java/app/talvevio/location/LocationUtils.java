package app.talvevio.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.talvevio.net.KCSendService;
import app.talvevio.prefs.Constants;

public class LocationUtils {

    /**
     * Sends the stored location with the cell info at once, even if it is not marked ready for
     * sending.
     */
    public static void sendQuickLocation(Context context) {
        Intent intent = new Intent(context, KCSendService.class);
        intent.putExtra(Constants.EXTRA_QUICK_LOCATION, true);
        ContextCompat.startForegroundService(context, intent);
    }
}
