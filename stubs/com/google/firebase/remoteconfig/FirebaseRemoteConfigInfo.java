package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config info: the settings in force.
 */
public class FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
