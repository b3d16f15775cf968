/*
 * Sends one app event to three analytics back ends: the Google Analytics tracker, Firebase
 * Analytics and the Facebook app-events logger. init must run before sendEvent, because sendEvent
 * uses the Firebase instance stored here. The Facebook logger is set up separately through
 * FacebookAnalytics.init. The shorter overloads all call the four-argument sendEvent, passing a
 * null label or a false flag for whatever they omit.
 */
package com.alraro.lollicam.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class Analytics {

    private static final String TAG = "a";

    private static FirebaseAnalytics firebaseAnalytics;

    public static void placeholder() {
        // intentionally does nothing
    }

    public static void init(Application application, Context context) {

        // GoogleAnalytics
        GaTracker.init(context);

        // Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Google Analytics gets category, action and label with a value of 0, so no value is attached.
     * Firebase and Facebook get the action as the event name and the label under a single key, and
     * both use the same Bundle.
     */
    public static void sendEvent(String category, String action, String label, boolean withConversion) {

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "sendAnalyticsEvent " + category + " " + action + " " + label + " " + withConversion);
        }

        // google analytics event
        GaTracker.getInstance().send(category, action, label, 0);

        // firebase analytics event
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("Label", label);
        firebaseAnalytics.logEvent(action, firebaseBundle);

        // facebook analytics event
        FacebookAnalytics.logEvent(action, firebaseBundle);
    }

    public static void sendEvent(String category, String action) {
        sendEvent(category, action, null, false);
    }

    public static void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, false);
    }

    public static void sendEvent(String category, String action, boolean withConversion) {
        sendEvent(category, action, null, withConversion);
    }

}
