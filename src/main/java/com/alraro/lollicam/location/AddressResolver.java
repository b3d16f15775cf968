package com.alraro.lollicam.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding with the platform's Geocoder: the country a fix lies in.
 */
public class AddressResolver {
    private static final String TAG = "AddressResolver";

    private final Context context;

    public AddressResolver(Context context) {
        this.context = context;
    }

    /**
     * The ISO country code of the fix's address, e.g. "KR"; null when the device has no geocoder,
     * it fails, or it knows no address there. Blocks on the network: call it off the main thread.
     */
    public String getCountryCode(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getCountryCode();
            }
        } catch (IOException | IllegalArgumentException e) {
            if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: getCountryCode: " + e);
        }
        return null;
    }
}
