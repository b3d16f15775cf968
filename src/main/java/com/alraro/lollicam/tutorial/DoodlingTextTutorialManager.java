/*
 * Shows a single doodling-text hint overlay found in the parent view. A tap on it calls
 * `dismiss()`, which hides it and persists a shown flag that later `show()` calls check.
 */
package com.alraro.lollicam.tutorial;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class DoodlingTextTutorialManager {

    private static final String TAG = "DoodlingTextTutorialManager";

    private FragmentActivity activity;

    private View doodlingTextView;

    public DoodlingTextTutorialManager(FragmentActivity activity, View parentView) {
        this.activity = activity;

        doodlingTextView = parentView.findViewById(R.id.tutorial_doodlingtext);

        doodlingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show() {
        // The `isVisible()` check lets a repeat `show()` keep the overlay up even after the flag
        // has been saved.
        if (isVisible() || !AppPreferences.getInstance(activity).isTutorial4DoodlingShown()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "show tutorial");
            }
            doodlingTextView.setVisibility(View.VISIBLE);
        } else {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "skip tutorial");
            }
        }
    }

    public void dismiss() {
        if (doodlingTextView != null) {
            doodlingTextView.setVisibility(View.GONE);
        }
        // The flag is saved even when the view is null, so the hint counts as seen once
        // `dismiss()` runs.
        AppPreferences.getInstance(activity).setTutorial4DoodlingShown(true);
    }

    public boolean isVisible() {
        return doodlingTextView != null && doodlingTextView.getVisibility() == View.VISIBLE;
    }
}
