/*
 * Holds a static Facebook app-events logger that init creates from the Application. init also
 * activates app-event tracking, and logEvent needs init to have run first so that the logger is
 * set.
 */
package com.alraro.lollicam.analytics;

import android.app.Application;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookAnalytics {

    private static final String TAG = "c";

    private static AppEventsLogger facebookLogger;
    private static Application application;

    public static void init(Application application) {
        FacebookAnalytics.application = application;
        AppEventsLogger.activateApp(application);
        facebookLogger = AppEventsLogger.newLogger(application);
    }

    public static void logEvent(String eventName, Bundle params) {
        facebookLogger.logEvent(eventName, params);
    }
}
