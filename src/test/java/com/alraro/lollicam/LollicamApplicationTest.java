/*
 * Checks under Robolectric that the manifest's application class is the one created, and that
 * analytics calls work right after start-up with no screen set up.
 */
package com.alraro.lollicam;

import static org.junit.Assert.assertTrue;

import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.PartnerAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LollicamApplicationTest {

    @Test
    public void theManifestsApplicationRuns() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LollicamApplication);
    }

    /** Analytics dereferences what the Application's init set up, without null checks. */
    @Test
    public void eventsCanBeSentFromTheFirstScreenOn() {
        // Passing means none of these calls threw; no assertions are needed.
        Analytics.sendEvent("Main", "Main_Shutter", true);
        Analytics.sendEvent("Preview", "Preview_Sound", "0");
        PartnerAnalytics.getInstance(RuntimeEnvironment.getApplication())
                .logStickerPreviewSave("sticker", false);
    }
}
