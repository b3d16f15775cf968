/*
 * Sends partner-specific events to Firebase Analytics and to the Facebook logger with the same
 * Bundle. A lazily built singleton keeps the Firebase instance from the context passed on the
 * first call, and any later context is ignored. The fixed-name helpers build a string map and pass
 * it to logEventWithParams, which copies each entry into the Bundle. Member status is encoded as
 * "1" or "0".
 */
package com.alraro.lollicam.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class PartnerAnalytics {

    private FirebaseAnalytics firebaseAnalytics;
    private static PartnerAnalytics instance;

    private PartnerAnalytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static PartnerAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (PartnerAnalytics.class) {
                if (instance == null) {
                    instance = new PartnerAnalytics(context);
                }
            }

        }
        return instance;
    }

    public void logEventWithParam(String eventName, String key, String value) {
        // A null value is still allowed and is put into the bundle as is.
        if (eventName == null || key == null) return;

        Bundle bundle = new Bundle();
        bundle.putString(key, value);

        firebaseAnalytics.logEvent(eventName, bundle);
        FacebookAnalytics.logEvent(eventName, bundle);
    }

    public void logEventWithParams(String eventName, Map<String, String> params) {
        // A null or empty map logs nothing, and the event name is not checked here.
        if (params == null || params.size() == 0) return;

        Bundle bundle = new Bundle();
        for (String key : params.keySet()) {
            bundle.putString(key, params.get(key));
        }

        firebaseAnalytics.logEvent(eventName, bundle);
        FacebookAnalytics.logEvent(eventName, bundle);
    }

    public void logSignup(String code) {
        Map<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a null code into the text "null" rather than leaving it null.
        params.put("AMWAY_CODE", String.valueOf(code));
        logEventWithParams("AMWAY_SIGNUP", params);
    }

    public void logStickerDownload(String stickerId, boolean isMember) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("AMWAY_MEMBER", isMember ? "1" : "0");
        params.put("AMWAY_STICKER_ID", stickerId);
        logEventWithParams("AMWAY_STICKER_DOWNLOAD", params);
    }

    public void logStickerPreviewSave(String stickerId, boolean isMember) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("AMWAY_MEMBER", isMember ? "1" : "0");
        params.put("AMWAY_STICKER_ID", stickerId);
        logEventWithParams("AMWAY_STICKER_PREVIEW_SAVE", params);
    }
}
