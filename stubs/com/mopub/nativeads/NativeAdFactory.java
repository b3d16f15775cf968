// Stand-in for the missing NativeAdFactory (a helper in MoPub's native package that makes the view
// of a MoPub native ad; not part of the MoPub SDK itself): there is no ad server, so it loads no ad.
// It returns an empty view that is GONE and reports NETWORK_NO_FILL to the listener, if one is given.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeAdFactory {

    public static View getNativeAdView(Context context, String adUnitId, ViewGroup parent,
            CustomEventNative.CustomEventNativeListener listener) {
        View empty = new View(context);
        empty.setVisibility(View.GONE);
        if (listener != null) {
            listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
        }
        return empty;
    }
}
