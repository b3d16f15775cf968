package com.alraro.lollicam;

import android.app.Application;

import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.FacebookAnalytics;
import com.alraro.lollicam.image.FrescoSetup;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.FontManager;
import com.alraro.lollicam.utils.ScreenInfo;

/**
 * Runs before the first screen: sets up what the app uses without a null check. Analytics.sendEvent
 * needs Analytics.init (Google Analytics and Firebase) and FacebookAnalytics.init, which Analytics.init
 * does not call itself. FileUtils' folders (the doodle text fonts copied into them) and ScreenInfo are set
 * up here for every screen and service, and Fresco, which every SimpleDraweeView needs before it is
 * inflated.
 */
public class LollicamApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FileUtils.init(this);
        FontManager.init(this);
        ScreenInfo.init(this);
        FrescoSetup.init(this);
        FacebookAnalytics.init(this);
        Analytics.init(this, this);
    }
}
