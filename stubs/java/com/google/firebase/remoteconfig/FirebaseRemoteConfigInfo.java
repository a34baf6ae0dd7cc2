// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo: no config server here; holds the settings in use.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return mSettings;
    }
}
