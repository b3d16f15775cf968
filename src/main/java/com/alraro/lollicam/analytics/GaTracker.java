/*
 * Wraps a lazily created Google Analytics tracker in a singleton and sends event hits built from a
 * category, an action, an optional label and an optional value. init creates the instance together
 * with its GoogleAnalytics handle. If getInstance runs before init, it makes an instance without
 * that handle, so getTracker returns null and each send is silently dropped. In debug builds each
 * hit is dispatched at once and logged.
 */
package com.alraro.lollicam.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class GaTracker {

    private String TAG = "GoogleAnalytics";

    private GoogleAnalytics googleAnalytics;

    private Tracker tracker;

    private static GaTracker instance;

    public static void init(Context context) {
        instance = new GaTracker();
        instance.googleAnalytics = GoogleAnalytics.getInstance(context);
    }

    public static GaTracker getInstance() {

        if (null == instance)
            instance = new GaTracker();

        return instance;
    }

    /**
     * Synchronized so that concurrent first sends build only one tracker. Its configuration comes
     * from the XML resource, and advertising ID collection is turned on.
     */
    private synchronized Tracker getTracker() {
        
        if (tracker == null && googleAnalytics != null) {
            tracker = googleAnalytics.newTracker(R.xml.ga_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }

        return tracker;
    }

    private void sendHit(String category, String action, String label, int value) {

        Tracker tracker = getTracker();
        if (null == tracker) {
            return;
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        builder.setCategory(category).setAction(action);

        // A null label and an empty label are both left off the hit.
        if (null != label && !label.isEmpty())
            builder.setLabel(label);

        // A value of 0 means "no value". Analytics always passes 0, so its hits carry no value
        // field.
        if (0 != value) {
            builder.setValue(value);
        }

        tracker.send(builder.build());

        if (SLConfig.isDebug()) {
            googleAnalytics.dispatchLocalHits();
        }

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
        }
    }

    public void send(String category, String action, String label, int value) {

        if (!isValid(category, action))
            return;

        sendHit(category, action, label, value);
    }

    /**
     * Returns false when the category or the action is null, and prints a stack trace instead of
     * letting the exception escape.
     */
    private boolean isValid(String category, String action) {

        try {
            if (null == category || null == action) {
                throw new Exception("GA, category or action is NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
