// Stand-in for Crashlytics' core kit (com.crashlytics.sdk.android:crashlytics-core), not the SDK:
// keys and log lines would go with a crash report, and no report is ever made, so they are dropped.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public void setString(String key, String value) {
    }

    public void log(String msg) {
    }
}
