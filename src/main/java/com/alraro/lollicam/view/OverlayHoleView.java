package com.alraro.lollicam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay above the camera preview in the camera screen's layout.
 */
public class OverlayHoleView extends View {

    public OverlayHoleView(Context context) {
        super(context);
    }

    public OverlayHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
