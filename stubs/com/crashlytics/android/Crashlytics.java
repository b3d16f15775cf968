// Stand-in for Crashlytics (Fabric, com.crashlytics.sdk.android:crashlytics), not the SDK: nothing is
// reported anywhere. Logged exceptions go to the device log (tag "Crashlytics") only.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public final class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    private Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "not reported (Crashlytics stand-in)", throwable);
    }
}
