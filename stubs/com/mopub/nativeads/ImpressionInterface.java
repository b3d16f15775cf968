// Stand-in for MoPub's ImpressionInterface (com.mopub:mopub-sdk-native-static), not the SDK.
package com.mopub.nativeads;

import android.view.View;

public interface ImpressionInterface {
    void recordImpression(View view);
}
