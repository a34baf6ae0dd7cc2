/*
 * Returns true only when an active network exists and reports itself both available and connected;
 * a missing connectivity service or missing active network gives false.
 */
package app.talvevio.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnUtil {
	public static boolean checkConn(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null &&
				(connectivityManager.getActiveNetworkInfo().isAvailable() &&
						connectivityManager.getActiveNetworkInfo().isConnected());
	}
}
