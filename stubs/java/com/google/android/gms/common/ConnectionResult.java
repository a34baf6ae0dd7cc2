// Stand-in for Play services' ConnectionResult: no Google Play services here; the result code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
