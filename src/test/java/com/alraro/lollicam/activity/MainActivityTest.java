/*
 * Checks that MainActivity, with the device installed, opens on the camera page of its pager with
 * the main and camera fragments resumed and the GL and shutter views present. It then checks that
 * the album button switches the pager to the album page.
 */
package com.alraro.lollicam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.fragment.CameraFragment;
import com.alraro.lollicam.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheCameraScreenWithItsFragmentsResumed() {
        // Must come before the activity is built, which opens the camera.
        Device.installCameras();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread work so fragments and views are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
        assertEquals(MainActivity.SCREEN_CAMERA, pager.getCurrentItem());
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        CameraFragment overlay = activity.getCameraFragment();
        assertTrue(main.isResumed());
        assertTrue(overlay.isResumed());
        assertNotNull(activity.findViewById(R.id.gl_view));
        assertNotNull(activity.findViewById(R.id.shutter_btn));

        activity.findViewById(R.id.album_btn).performClick();
        // Lets work posted by the click run before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.SCREEN_ALBUM, pager.getCurrentItem());
    }
}
