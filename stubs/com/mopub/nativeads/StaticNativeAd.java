// Stand-in for MoPub's StaticNativeAd (com.mopub:mopub-sdk-native-static), not the SDK: holds the
// ad's texts and image URLs. No MoPub core listens, so click and impression notices go nowhere.
package com.mopub.nativeads;

import android.view.View;

public abstract class StaticNativeAd implements ImpressionInterface {

    private String title;
    private String text;
    private String callToAction;
    private String iconImageUrl;
    private String mainImageUrl;

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public final void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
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
