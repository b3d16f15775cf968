package com.alraro.lollicam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;

/**
 * Shown by LocationService when a geofence is entered while the screen is off: turns the screen
 * on over the lock screen and shows the geofence's message (extra "KeyMessage"). The button opens
 * the camera screen for the geofence (extra "KeyGeofence", passed on as "KeyDisplayGeofence").
 */
public class GeoPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(messageView(this, getIntent().getStringExtra("KeyMessage"), getIntent().getStringExtra("KeyGeofence")));
    }

    /** The message above a button that opens the camera screen for the geofence and closes the activity. */
    static View messageView(final Activity activity, String message, final String geofenceId) {
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.geo_popup_padding);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(activity);
        text.setText(message);
        layout.addView(text);

        Button open = new Button(activity);
        open.setText(R.string.geofence_open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("KeyDisplayGeofence", geofenceId);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        layout.addView(open);
        return layout;
    }
}
