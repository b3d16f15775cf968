package com.alraro.lollicam.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

/**
 * Finds the country of a fix (extra "geo_location") and sends it to the receiver given in the
 * extra "geocoder_receiver": result code 1 with the country code under "geocoder_result", or
 * code 0 with no data when none is found.
 */
public class GeocoderIntentService extends IntentService {
    private static final String TAG = "GeocoderIntentService";

    public GeocoderIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("geocoder_receiver");
        Location location = intent.getParcelableExtra("geo_location");

        String countryCode = location != null ? new AddressResolver(this).getCountryCode(location) : null;
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: location=" + location + ", country=" + countryCode);

        if (countryCode != null) {
            Bundle result = new Bundle();
            result.putString("geocoder_result", countryCode);
            receiver.send(1, result);
        } else {
            receiver.send(0, null);
        }
    }
}
