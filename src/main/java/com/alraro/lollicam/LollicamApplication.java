package com.alraro.lollicam;

import android.app.Application;

import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.FacebookAnalytics;

/**
 * Runs before the first screen: sets up what the app uses without a null check. Analytics.sendEvent
 * needs Analytics.init (Google Analytics and Firebase) and FacebookAnalytics.init, which Analytics.init
 * does not call itself.
 */
public class LollicamApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookAnalytics.init(this);
        Analytics.init(this, this);
    }
}
