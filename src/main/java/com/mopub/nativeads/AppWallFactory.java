/*
 * Static helper for the app wall; init must run first because it stores the unit id that
 * preloadAppWall and getAppWallProperties read from a static field, which is otherwise null.
 * Properties are built on the first read and then cached until replaced, so a read made before
 * init keeps the null-unit result.
 */
package com.mopub.nativeads;

import android.content.Context;

import com.adxcorp.gdpr.ADXGDPR;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.a_2;
import com.mintegral.msdk.out.e;
import com.mintegral.msdk.out.i;

import java.util.HashMap;
import java.util.Map;

public class AppWallFactory {
    private static Map<String, Object> properties;
    private static String unitId;


    public static void init(Context context, String appId, String unitId) {


        a_2.i = false;
        MIntegralSDK sdk = e.a();

        // The flag is 0 only when the stored result equals the Denied state's ordinal; any other
        // result sends 1.
        if (ADXGDPR.getResultGDPR(context.getApplicationContext()) == ADXGDPR.ADXConsentState.ADXConsentStateDenied.ordinal()) {
            sdk.a(context.getApplicationContext(), "authority_all_info", 0);
        } else {
            sdk.a(context.getApplicationContext(), "authority_all_info", 1);
        }

        Map<String, String> config = sdk.a(appId, "YOUR_APP_KEY");
        sdk.a(config, context);

        AppWallFactory.unitId = unitId;
    }


    public static void preloadAppWall() {


        MIntegralSDK sdk = e.a();

        Map<String, Object> preloadMap = new HashMap<String, Object>();
        preloadMap.put("layout_type", 3);
        preloadMap.put("unit_id", unitId);
        sdk.a(preloadMap);
    }


    public static void showAppWall(Context context) {
        // Any exception is swallowed, so a failure shows nothing and never reaches the caller.
        try {

            new i(getAppWallProperties(), context).a();
        } catch (Exception e) {
        }
    }


    public static Map<String, Object> getAppWallProperties() {
        if (properties == null) {
            properties = i.a(unitId);
        }
        return properties;
    }


    /**
     * Passing null clears the cache, so the next getAppWallProperties call rebuilds the map from
     * the current unitId.
     */
    public static void setAppWallProperties(Map<String, Object> properties) {
        AppWallFactory.properties = properties;
    }

}
