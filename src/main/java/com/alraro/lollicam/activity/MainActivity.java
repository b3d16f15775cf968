package com.alraro.lollicam.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.image.FrescoSetup;

/**
 * The start: a pager of three screens, the menu, the camera and the album. It opens on the camera.
 */
public class MainActivity extends SLActivity {

    public static final int SCREEN_MENU = 0;
    public static final int SCREEN_CAMERA = 1;
    public static final int SCREEN_ALBUM = 2;

    private static final int[] SCREEN_IDS = {R.id.screen_menu, R.id.screen_camera, R.id.screen_album};

    private ViewPager pager;

    @Override
    public String getLogTag() {
        return "MainActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before any layout: every SimpleDraweeView needs Fresco when it is inflated.
        FrescoSetup.init(this);
        setContentView(R.layout.main_activity);
        final View[] screens = new View[SCREEN_IDS.length];
        for (int i = 0; i < screens.length; i++) {
            screens[i] = new FrameLayout(this);
            screens[i].setId(SCREEN_IDS[i]);
        }
        pager = (ViewPager) findViewById(R.id.main_pager);
        pager.setOffscreenPageLimit(SCREEN_IDS.length - 1);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return screens.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(screens[position]);
                return screens[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setCurrentItem(SCREEN_CAMERA, false);
    }

    public int getCurrentScreen() {
        return pager.getCurrentItem();
    }

    public void moveToScreen(int screen, boolean smoothScroll) {
        pager.setCurrentItem(screen, smoothScroll);
    }
}
