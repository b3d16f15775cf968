package com.alraro.lollicam.sensor;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the device's rotation into one of four screen orientations and tells the listener when it
 * changes. Each orientation covers 90 degrees around its angle, e.g. 50 degrees is LANDSCAPE.
 */
public class OrientationSensor extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT(0), LANDSCAPE(1), REVERSED_PORTRAIT(2), REVERSED_LANDSCAPE(3);

        public final int value;

        ScreenOrientation(int value) {
            this.value = value;
        }
    }

    public interface OrientationListener {
        void onOrientationChanged(ScreenOrientation previous, ScreenOrientation current);
    }

    private OrientationListener listener;
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

    public OrientationSensor(Context context) {
        super(context);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    /** The current orientation's value, 0..3. */
    public int getOrientation() {
        return orientation.value;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        ScreenOrientation current = ScreenOrientation.values()[((degrees + 45) / 90) % 4];
        if (current != orientation) {
            ScreenOrientation previous = orientation;
            orientation = current;
            if (listener != null) {
                listener.onOrientationChanged(previous, current);
            }
        }
    }
}
