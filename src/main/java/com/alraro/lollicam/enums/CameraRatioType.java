package com.alraro.lollicam.enums;

/**
 * Aspect of the camera preview. Saved by ordinal (AppPreferences.setCameraRatio), so the order
 * must not change.
 */
public enum CameraRatioType {
    RATIO_FULL,
    RATIO_3_TO_4,
    RATIO_1_TO_1
}
