// Stand-in for the Mintegral SDK (not on Maven Central), not the SDK: obfuscated member names as the
// app calls them. There is no ad server: init and preload load nothing and say so in the device log
// (tag "Mintegral").
package com.mintegral.msdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class MIntegralSDK {

    /** Consent for one kind of user info (setUserPrivateInfoType), e.g. "authority_all_info": 0 or 1. */
    public void a(Context context, String authorityKey, int value) {
    }

    /** The SDK configuration for an app id and key (getMTGConfigurationMap). */
    public Map<String, String> a(String appId, String appKey) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("appId", appId);
        config.put("appKey", appKey);
        return config;
    }

    /** Init with a configuration. */
    public void a(Map<String, String> config, Context context) {
        Log.i("Mintegral", "init " + config + ": Mintegral stand-in, no ad server");
    }

    /** Preload (an app wall, for layout_type 3): nothing is loaded. */
    public void a(Map<String, Object> preloadProperties) {
        Log.i("Mintegral", "no preload for " + preloadProperties + ": Mintegral stand-in, no ad server");
    }
}
