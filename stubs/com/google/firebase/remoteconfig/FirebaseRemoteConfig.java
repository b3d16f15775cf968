// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), not the SDK: nothing is
// fetched and no defaults are set, so it answers what an unconfigured Remote Config answers: the
// static default for every key ("" for strings).
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public String getString(String key) {
        return DEFAULT_VALUE_FOR_STRING;
    }
}
