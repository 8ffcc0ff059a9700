/*
 * Holds the settings, with developer mode off by default.
 */
package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo.
 */
public class FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings mConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return mConfigSettings;
    }
}
