// Stand-in for the bralavo ad SDK's own config (not com.alraro.lollicam.AppConfig): the app id and
// key given to the SDK's init (com.bralavo.c.d.a), null before it. No ad server config is ever read,
// so there are no installed-ad ids.
package com.bralavo.ad.loader;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    private Context context;
    private String appId;
    private String appKey;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** Called by the SDK's init. */
    public synchronized void init(Context context, String appId, String appKey) {
        this.context = context == null ? null : context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized String getAppKey() {
        return appKey;
    }

    public List<Long> getInstalledAdIds() {
        return Collections.emptyList();
    }
}
