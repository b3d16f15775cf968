package com.alraro.lollicam.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size of the screen in pixels, for layout math. Set by {@link #init(Context)}, which every
 * activity calls in onCreate (SLActivity); 0 before that.
 */
public final class ScreenInfo {

    public static int width;
    public static int height;

    private ScreenInfo() {
    }

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }
}
