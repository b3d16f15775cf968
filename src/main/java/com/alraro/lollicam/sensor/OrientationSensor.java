package com.alraro.lollicam.sensor;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * How the user holds the device, in quarter turns, while the app itself stays portrait. The
 * listener hears each change with the old and the new orientation.
 */
public class OrientationSensor {

    /**
     * Quarter turns of the device. value is what is stored and passed on (LollicamVideoData,
     * CameraController); (90 + 90 * value) % 360 is the clockwise angle that turns the app's icons
     * upright again: LANDSCAPE (device turned left, top to the left) 90, REVERSED_PORTRAIT 180,
     * REVERSED_LANDSCAPE (turned right) 270, PORTRAIT 0.
     */
    public enum ScreenOrientation {
        LANDSCAPE(0),
        REVERSED_PORTRAIT(1),
        REVERSED_LANDSCAPE(2),
        PORTRAIT(3);

        public final int value;

        ScreenOrientation(int value) {
            this.value = value;
        }
    }

    public interface OrientationListener {
        void onOrientationChanged(ScreenOrientation previous, ScreenOrientation current);
    }

    private final OrientationEventListener eventListener;
    private OrientationListener listener;
    private ScreenOrientation current = ScreenOrientation.PORTRAIT;

    public OrientationSensor(Context context) {
        eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                update(degrees);
            }
        };
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    /** Starts listening to the sensor, where the device has one. */
    public void enable() {
        if (eventListener.canDetectOrientation()) {
            eventListener.enable();
        }
    }

    public void disable() {
        eventListener.disable();
    }

    /** value of the current orientation; PORTRAIT until the sensor says otherwise. */
    public int getOrientation() {
        return current.value;
    }

    /** Takes a reading of OrientationEventListener (degrees, or ORIENTATION_UNKNOWN). */
    void update(int degrees) {
        ScreenOrientation next = fromDegrees(degrees);
        if (next == null || next == current) {
            return;
        }
        ScreenOrientation previous = current;
        current = next;
        if (listener != null) {
            listener.onOrientationChanged(previous, next);
        }
    }

    /**
     * The orientation nearest to a reading of OrientationEventListener: 0 is upright, 90 the device
     * turned right (its left side up), 180 upside down, 270 turned left. null for
     * ORIENTATION_UNKNOWN.
     */
    static ScreenOrientation fromDegrees(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return null;
        }
        int quarter = ((degrees + 45) / 90) % 4;
        switch (quarter) {
            case 1:
                return ScreenOrientation.REVERSED_LANDSCAPE;
            case 2:
                return ScreenOrientation.REVERSED_PORTRAIT;
            case 3:
                return ScreenOrientation.LANDSCAPE;
            default:
                return ScreenOrientation.PORTRAIT;
        }
    }
}
