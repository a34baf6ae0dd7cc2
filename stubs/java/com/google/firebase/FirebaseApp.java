// Stand-in for Firebase's FirebaseApp: no Firebase project or Google Play services here; keeps the app's context
// for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        return sInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
