package com.alraro.lollicam;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.alraro.lollicam.location.LocationService;

import org.robolectric.Robolectric;

/**
 * The app under Robolectric (robolectric.properties names it): before the app starts, the host's part
 * does what the device would - it gives the device its cameras, and binding LocationService hands
 * over the service's own binder, as Android does.
 */
public class TestLollicamApplication extends LollicamApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Device.installCameras();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, LocationService.class), service.onBind(null));
    }
}
