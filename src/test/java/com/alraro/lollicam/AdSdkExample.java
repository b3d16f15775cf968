package com.alraro.lollicam;

import android.content.Context;

import com.bralavo.ad.loader.AdLoader;
import com.bralavo.ad.loader.AppConfig;
import com.bralavo.ad.loader.CampaignLoadCallback;
import com.bralavo.ad.loader.InstalledAppCache;
import com.bralavo.ad.model.AdResponse;
import com.bralavo.ad.model.ClickRecord;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of the bralavo ad SDK parts the app ships but does not call (not a test):
 *   mvn -q test-compile exec:java -Dapp.main=com.alraro.lollicam.AdSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().init(context, "demo-app", "demo-key");

        // An advertised app the user installed, kept in the "installed" preferences.
        ClickRecord record = new ClickRecord();
        record.setCampaignId("1001");
        record.setPackageName("com.example.game");
        InstalledAppCache cache = InstalledAppCache.getInstance(context);
        cache.saveInstalledApps(Collections.singletonList(record));
        System.out.println("InstalledAppCache: " + cache.getInstalledJson("demo-app"));
        System.out.println("InstalledAppCache read back: " + cache.loadInstalledMap("demo-app").keySet());

        // The request (with that app as installed) goes to the stand-in, which has no ad.
        AdLoader loader = new AdLoader(context, "demo-placement", false);
        loader.setCallback(new CampaignLoadCallback() {
            @Override
            public void onSuccess(AdResponse response) {
                System.out.println("AdLoader.load: ad " + response);
            }

            @Override
            public void onFailure(String msg) {
                System.out.println("AdLoader.load: failure: " + msg);
            }
        });
        loader.load(true);
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AdSdkExample.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
