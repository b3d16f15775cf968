package com.alraro.lollicam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container of the camera preview and its ratio bars in the camera screen's layout.
 */
public class CameraRatioViewGroup extends FrameLayout {

    public CameraRatioViewGroup(Context context) {
        super(context);
    }

    public CameraRatioViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
