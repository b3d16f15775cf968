/*
 * Shows a one-time filter hint overlay that a tap dismisses, persisting a shown flag that later
 * `show()` calls check. The constructor also sizes a placeholder view from the window size to the
 * space left under a 4:3 preview.
 */
package com.alraro.lollicam.tutorial;

import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class FilterTutorialManager {

    private FragmentActivity activity;
    private View filterView;
    private View tutorialView;


    public FilterTutorialManager(FragmentActivity activity, View parentView) {
        this.activity = activity;
        this.filterView = parentView.findViewById(R.id.tutorial_filter);
        this.tutorialView = parentView.findViewById(R.id.viewTutorialFilter);

        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        View dummyView = parentView.findViewById(R.id.viewFilterListDummy);
        Point windowSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(windowSize);

        // Space left below a 4:3 preview, but at least a sixth of the screen width
        int placeholderHeight = windowSize.y - (windowSize.x * 4 / 3);
        // Integer math, e.g. a 1080x1920 window gives 1920 - 1440 = 480, above the 180 floor so
        // kept, while a 1080x1440 window gives 0, raised to 180.
        if (placeholderHeight < windowSize.x / 6) {
            placeholderHeight = windowSize.x / 6;
        }

        ViewGroup.LayoutParams params = dummyView.getLayoutParams();

        // Only raises the placeholder's existing layout height and never shrinks it.
        if (params.height < placeholderHeight) {
            params.height = placeholderHeight;
        }
    }

    public void show() {

        if (!AppPreferences.getInstance(activity).isTutorial3FilterShown()) {

            filterView.setVisibility(View.VISIBLE);


        } else {
            if (SLConfig.isDebug()) {
                SLLog.d("FilterSlotTutorialManager", "skip filter tutorial");
            }
        }
    }

    public void dismiss() {
        if (filterView != null) {
            filterView.setVisibility(View.GONE);
            // Here the flag is saved only when the overlay view exists.
            AppPreferences.getInstance(activity).setTutorial3FilterShown(true);
        }
    }

    public boolean isVisible() {
        if (filterView != null) {
            return filterView.getVisibility() == View.VISIBLE;
        }

        return false;
    }
}
