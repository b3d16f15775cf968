// Stand-in for MoPub's banner view (com.mopub:mopub-sdk-banner), not the SDK: there is no ad
// server, so loadAd loads no ad and the view stays empty; it says so in the device log (tag "MoPub").
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    private String adUnitId;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        Log.i("MoPub", "no ad for ad unit " + adUnitId + ": MoPub stand-in, no ad server");
    }

    public void destroy() {
        removeAllViews();
    }
}
