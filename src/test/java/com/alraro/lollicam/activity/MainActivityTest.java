package com.alraro.lollicam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.alraro.lollicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnTheCameraScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
        assertEquals(MainActivity.SCREEN_CAMERA, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.screen_camera));
        assertEquals(3, pager.getAdapter().getCount());
    }
}
