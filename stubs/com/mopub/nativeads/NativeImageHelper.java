// Stand-in for MoPub's NativeImageHelper (com.mopub:mopub-sdk-native-static), not the SDK: nothing
// is downloaded, so every pre-cache reports IMAGE_DOWNLOAD_FAILURE.
package com.mopub.nativeads;

import android.content.Context;

import java.util.List;

public class NativeImageHelper {

    public interface ImageListener {
        void onImagesCached();

        void onImagesFailedToCache(NativeErrorCode errorCode);
    }

    public static void preCacheImages(Context context, List<String> imageUrls, ImageListener imageListener) {
        imageListener.onImagesFailedToCache(NativeErrorCode.IMAGE_DOWNLOAD_FAILURE);
    }
}
