package com.alraro.lollicam;

/**
 * Constants shared across screens.
 */
public final class LollicamConstant {

    private LollicamConstant() {
    }

    /**
     * What the shutter takes. Saved by ordinal (LollicamVideoData), so the order must not change.
     */
    public enum ShutterMode {
        NORMAL,
        GIF,
        MOVIE
    }
}
