// Stand-in for the bralavo ad SDK's entry point, named by its obfuscated name com.bralavo.c.d:
// a(context, appId, appKey) initialises the SDK (here: records the ids in its AppConfig); b is a
// switch the caller turns on before init (its meaning is not known).
package com.bralavo.c;

import android.content.Context;

import com.bralavo.ad.loader.AppConfig;

public final class d {

    public static boolean b;

    private d() {
    }

    public static void a(Context context, String appId, String appKey) {
        AppConfig.getInstance().init(context, appId, appKey);
    }
}
