package com.alraro.lollicam.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown by LocationService before Lollipop, where there are no heads-up notifications, when a
 * geofence is entered with the screen on: the geofence's message (extra "KeyText") and a button
 * that opens the camera screen for the geofence (extra "KeyGeofence"). The thumbnail URL (extra
 * "KeyImage") is not shown.
 */
public class PushHeadsUpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GeoPopupActivity.messageView(this, getIntent().getStringExtra("KeyText"), getIntent().getStringExtra("KeyGeofence")));
    }
}
