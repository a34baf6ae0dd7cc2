// Stand-in for Google Mobile Ads' MobileAds: no ad server here; initialize only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "initialize " + applicationCode + ": no ad server here, no ads will load");
    }
}
