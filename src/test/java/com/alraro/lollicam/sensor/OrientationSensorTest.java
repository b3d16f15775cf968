/*
 * Checks how OrientationSensor.fromDegrees maps a sensor angle to one of four screen orientations,
 * rounding to the nearest quarter turn, and how it gives null for an unknown reading.
 */
package com.alraro.lollicam.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.OrientationEventListener;

import com.alraro.lollicam.sensor.OrientationSensor.ScreenOrientation;

import org.junit.Test;

public class OrientationSensorTest {

    @Test
    public void readingsRoundToTheNearestQuarterTurn() {
        assertEquals(ScreenOrientation.PORTRAIT, OrientationSensor.fromDegrees(0));
        // 44 is just under halfway to 90, so it still rounds to portrait.
        assertEquals(ScreenOrientation.PORTRAIT, OrientationSensor.fromDegrees(44));
        // 350 is within 45 of a full turn, so the rounding wraps past zero back to portrait.
        assertEquals(ScreenOrientation.PORTRAIT, OrientationSensor.fromDegrees(350));
        // left side up: the device is turned right
        assertEquals(ScreenOrientation.REVERSED_LANDSCAPE, OrientationSensor.fromDegrees(90));
        assertEquals(ScreenOrientation.REVERSED_PORTRAIT, OrientationSensor.fromDegrees(180));
        assertEquals(ScreenOrientation.LANDSCAPE, OrientationSensor.fromDegrees(270));
        assertNull(OrientationSensor.fromDegrees(OrientationEventListener.ORIENTATION_UNKNOWN));
    }
}
