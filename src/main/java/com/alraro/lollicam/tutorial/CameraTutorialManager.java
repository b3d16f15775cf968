/*
 * Drives a four-step overlay tutorial on the camera screen, with `currentStep` as the only shared
 * state. The constructor finds the container and four step overlays in the parent view. Taps on
 * any step overlay call `advance()`. `show()` reveals the container and first step only while the
 * stored shown flag is unset. Each `advance()` call hides the current overlay, reveals the next,
 * and persists the flag once the last step is reached or closed.
 */
package com.alraro.lollicam.tutorial;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class CameraTutorialManager {

    private static final String TAG = "CameraTutorialManager";

    private FragmentActivity activity;

    private View cameraView;
    private View filterSwipeView;
    private View albumSwipeView;
    private View gifView;
    private View stickerView;

    /**
     * Step currently on screen (0 filter swipe, 1 album swipe, 2 GIF, 3 sticker); `advance()`
     * picks its transition from it and then increments it, and `show()` resets it.
     */
    private int currentStep = 0;

    public CameraTutorialManager(FragmentActivity activity, View parentView) {
        this.activity = activity;

        cameraView = parentView.findViewById(R.id.tutorial_camera);
        filterSwipeView = parentView.findViewById(R.id.tutorial_filter_swipe);
        albumSwipeView = parentView.findViewById(R.id.tutorial_album_swipe);
        gifView = parentView.findViewById(R.id.tutorial_camera_gif);
        stickerView = parentView.findViewById(R.id.tutorial_camera_sticker);

        // All four step overlays route taps to `advance()`, so which overlay was tapped does not
        // matter, only `currentStep`.
        filterSwipeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advance();
            }
        });

        albumSwipeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advance();
            }
        });

        gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advance();
            }
        });

        stickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advance();
            }
        });
    }

    public void show() {
        if (!AppPreferences.getInstance(activity).isTutorial4CameraShown()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "show camera tutorial");
            }
            // Restarting at 0 makes the first tap move from the filter-swipe hint to the album
            // hint.
            currentStep = 0;
            cameraView.setVisibility(View.VISIBLE);
            filterSwipeView.setVisibility(View.VISIBLE);
        } else {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "skip camera tutorial");
            }
        }
    }

    public void advance() {
        if (cameraView != null) {
            if (currentStep == 0) {
                filterSwipeView.setVisibility(View.GONE);
                albumSwipeView.setVisibility(View.VISIBLE);
            } else if (currentStep == 1) {
                albumSwipeView.setVisibility(View.GONE);
                gifView.setVisibility(View.VISIBLE);
            } else if (currentStep == 2) {
                gifView.setVisibility(View.GONE);
                stickerView.setVisibility(View.VISIBLE);
                // The flag is saved as soon as the sticker step appears, so leaving the screen
                // there still skips the tutorial on the next `show()`.
                AppPreferences.getInstance(activity).setTutorial4CameraShown(true);
            } else {
                // Any step of 3 or more lands here and hides the whole tutorial; `currentStep`
                // keeps growing, so later taps just repeat this, e.g. a fifth tap at step 4.
                stickerView.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                AppPreferences.getInstance(activity).setTutorial4CameraShown(true);
            }
            currentStep++;
        }
    }

    public boolean isVisible() {
        return cameraView != null && cameraView.getVisibility() == View.VISIBLE;
    }
}
