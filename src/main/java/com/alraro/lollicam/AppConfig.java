package com.alraro.lollicam;

/**
 * Build-time switches of the app.
 */
public final class AppConfig {

    /** No touch for this long on the camera screen pauses the camera (ms). */
    private static final int INTERACTION_TIMEOUT_MS = 3 * 60 * 1000;

    /** Crash reports and breadcrumbs go to Crashlytics. */
    private static final boolean CRASH_REPORT = true;

    /** File writes and copies of downloads go through java.nio channels. */
    private static final boolean USE_NIO = true;

    /** The high video quality setting is offered (every supported device, API 21+, encodes it). */
    private static final boolean HIGH_VIDEO_QUALITY = true;

    private AppConfig() {
    }

    public static int getInteractionTimeout() {
        return INTERACTION_TIMEOUT_MS;
    }

    public static boolean isCrashReportEnabled() {
        return CRASH_REPORT;
    }

    public static boolean useNio() {
        return USE_NIO;
    }

    public static boolean supportsHighVideoQuality() {
        return HIGH_VIDEO_QUALITY;
    }
}
