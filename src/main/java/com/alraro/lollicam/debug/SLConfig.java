package com.alraro.lollicam.debug;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Debug switches and the app's identity as the content server is told it. Debug is off unless
 * the system property "lollicam.debug" is "true".
 */
public final class SLConfig {

    /** Same values as versionCode / versionName in AndroidManifest.xml. */
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private static final boolean DEBUG = Boolean.getBoolean("lollicam.debug");

    private SLConfig() {
    }

    /** The one "debug logging on" switch. */
    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isStrictModeEnabled() {
        return false;
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    /** Query of the content API; starts with "?" as callers append "&..." after it. */
    public static String getApiQuery() {
        return "?os=android&version=" + VERSION_CODE + "&lang=" + Locale.getDefault().getLanguage();
    }

    /** Query of the category list. */
    public static String getCategoryQuery() {
        return getApiQuery();
    }

    /** Sent as the "appInfo" header. */
    public static String getAppInfo(Context context) {
        return context.getPackageName() + ";" + VERSION_NAME + ";" + VERSION_CODE + ";android " + Build.VERSION.SDK_INT
                + ";" + Locale.getDefault();
    }
}
