// Stand-in for MoPub's StaticNativeAd (com.mopub:mopub-sdk-native-static), not the SDK: takes the
// ad's texts and image URLs and keeps none. No MoPub core listens, so click and impression notices
// go nowhere.
package com.mopub.nativeads;

import android.view.View;

public abstract class StaticNativeAd implements ImpressionInterface {

    public final void setTitle(String title) {
    }

    public final void setText(String text) {
    }

    public final void setCallToAction(String callToAction) {
    }

    public final void setIconImageUrl(String iconImageUrl) {
    }

    public final void setMainImageUrl(String mainImageUrl) {
    }

    public void prepare(View view) {
    }

    public void clear(View view) {
    }

    public void destroy() {
    }

    @Override
    public void recordImpression(View view) {
    }

    protected final void notifyAdClicked() {
    }

    protected final void notifyAdImpressed() {
    }
}
