// Stand-in for Google Mobile Ads' InterstitialAd: no ad server here; an ad never loads, so there is never one to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "loadAd " + mAdUnitId + ": no ad server here, nothing loaded");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w(TAG, "show: no ad is loaded");
    }
}
