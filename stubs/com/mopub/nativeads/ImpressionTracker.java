// Stand-in for MoPub's ImpressionTracker (com.mopub:mopub-sdk-native-static), not the SDK: keeps
// the views it is given but watches no visibility, so it never records an impression.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

import java.util.WeakHashMap;

public class ImpressionTracker {

    private final WeakHashMap<View, ImpressionInterface> views = new WeakHashMap<View, ImpressionInterface>();

    public ImpressionTracker(Context context) {
    }

    public void addView(View view, ImpressionInterface impressionInterface) {
        views.put(view, impressionInterface);
    }

    public void removeView(View view) {
        views.remove(view);
    }

    public void destroy() {
        views.clear();
    }
}
