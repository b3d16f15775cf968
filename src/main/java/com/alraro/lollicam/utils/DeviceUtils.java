package com.alraro.lollicam.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.TypedValue;

import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;
import java.util.TimeZone;

/**
 * Device and app facts.
 */
public final class DeviceUtils {

    /** Java heap that must still be free for a capture or a save (bytes). */
    static final long MIN_FREE_HEAP = 16L * 1024 * 1024;

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private DeviceUtils() {
    }

    /** dp to whole pixels at the screen's density, rounded to nearest. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** versionCode of the installed app; 0 if unknown. */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /** versionName of the installed app, e.g. "1.0"; "" if unknown. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Battery charge in percent, 0..100, from the sticky battery broadcast. 100 when the level is
     * not known, so callers' low-battery warnings stay quiet.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 100;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return 100;
        }
        return Math.round(level * 100f / scale);
    }

    /**
     * True unless the system reports low memory or less than 16 MB of this app's Java heap is
     * free: below that a full-size bitmap for a capture or a save may not fit.
     */
    public static boolean hasEnoughMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoryInfo);
            if (memoryInfo.lowMemory) {
                return false;
            }
        }
        Runtime runtime = Runtime.getRuntime();
        long freeHeap = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return freeHeap >= MIN_FREE_HEAP;
    }

    /** True when Google Play services is installed and enabled. */
    public static boolean isPlayServicesAvailable(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when a service of this class is running (this app's services are always visible). */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** True when no screen of this app is in the foreground. */
    public static boolean isBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** True when the screen is on (the device is interactive). */
    public static boolean isScreenOn(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isInteractive();
    }

    /**
     * The device's current offset from UTC in hours, as the server's "UTC" query parameter:
     * "9" for Seoul, "-5" for New York in winter, "5.5" for India.
     */
    public static String getUtcOffset() {
        return formatUtcOffset(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    static String formatUtcOffset(int offsetMillis) {
        int minutes = offsetMillis / 60000;
        if (minutes % 60 == 0) {
            return String.valueOf(minutes / 60);
        }
        return String.valueOf(minutes / 60.0);
    }

    /**
     * A Fresco request for an album picture, decoded down to about the screen's width
     * (ScreenInfo) instead of its full size.
     */
    public static ImageRequest createImageRequest(Uri uri) {
        return ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(ScreenInfo.width, ScreenInfo.width))
                .build();
    }
}
