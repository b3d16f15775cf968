// Stand-in for the bralavo ad SDK's logger: debug lines to the device log.
package com.bralavo.ad.util;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
