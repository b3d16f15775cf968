/*
 * MoPub custom-event adapter that checks the server extras, sets d.b, passes the app id and key to
 * d.a and creates a static native ad for the ad unit. That ad starts its load in its constructor.
 * Its listener copies the first returned ad's assets into the StaticNativeAd fields and pre-caches
 * the main and icon images, and only then reports the ad as loaded. Load errors map to
 * NETWORK_NO_FILL, empty results to EMPTY_AD_RESPONSE, and image failures pass on the cache error
 * code.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.bralavo.c.a_2;
import com.bralavo.c.c;
import com.bralavo.c.d;
import com.bralavo.d.b.b_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BralaVoNative extends CustomEventNative {

	private static final String APP_ID = "app_id";
	private static final String APP_KEY = "app_key";
	private static final String ADUNIT_ID = "adunit_id";

	@Override
	protected void loadNativeAd(@NonNull final Context context,
			@NonNull final CustomEventNativeListener customEventNativeListener,
			@NonNull final Map<String, Object> localExtras,
			@NonNull final Map<String, String> serverExtras) {

		// If the map is null or lacks any of the three keys, MoPub gets a configuration error and
		// nothing else is called.
		if (extrasAreValid(serverExtras)) {
			final String appId = serverExtras.get(APP_ID);
			final String appKey = serverExtras.get(APP_KEY);
			final String unitId = serverExtras.get(ADUNIT_ID);
			d.b = true;
			d.a(context, appId, appKey);
			// The instance is not stored here; it reaches MoPub only through onNativeAdLoaded.
			new BralaVoStaticNativeAd(context, unitId, new ImpressionTracker(
					context), customEventNativeListener);
		} else {
			customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
		}
	}

	private boolean extrasAreValid(final Map<String, String> serverExtras) {
		// containsKey checks only presence, so a key mapped to null or an empty string still
		// passes.
		return serverExtras != null && serverExtras.containsKey(APP_ID)
				&& serverExtras.containsKey(APP_KEY) && serverExtras.containsKey(ADUNIT_ID);
	}

	class BralaVoStaticNativeAd extends StaticNativeAd {

		private final ImpressionTracker mImpressionTracker;
		private b_2 mNativeAds;
		/**
		 * Stays null until onAdLoaded gets a non-empty list, so prepare before that passes null;
		 * destroy resets it.
		 */
		private a_2 mAd;

		public BralaVoStaticNativeAd(Context context, String unitId,
				ImpressionTracker impressionTracker,
				final CustomEventNativeListener customEventNativeListener) {

			mImpressionTracker = impressionTracker;

			mNativeAds = new b_2(context, unitId, 1);
			mNativeAds.a(new c() {
				@Override
				public void onLoadError(com.bralavo.c.b_2 bralaVoError) {
					customEventNativeListener
							.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
				}

				@Override
				public void onAdLoaded(List<a_2> ads) {
					final List<String> imageUrls = new ArrayList<String>();
					// Only the first ad is used; for a list of three, the other two are ignored.
					if (ads != null && ads.size() > 0) {
						mAd = ads.get(0);
						setIconImageUrl(mAd.z());
						setMainImageUrl(mAd.y());
						setTitle(mAd.v());
						setCallToAction(mAd.B());
						setText(mAd.w());
						imageUrls.add(mAd.y());
						imageUrls.add(mAd.z());
						// Success is reported only after both images are cached; if either fails,
						// that error code is forwarded instead.
						NativeImageHelper.preCacheImages(context, imageUrls,
								new NativeImageHelper.ImageListener() {

									@Override
									public void onImagesCached() {
										customEventNativeListener
												.onNativeAdLoaded(BralaVoStaticNativeAd.this);
									}

									@Override
									public void onImagesFailedToCache(
											final NativeErrorCode errorCode) {
										customEventNativeListener
												.onNativeAdFailed(errorCode);
									}
								});
					} else {
						customEventNativeListener
								.onNativeAdFailed(NativeErrorCode.EMPTY_AD_RESPONSE);
					}
				}

				@Override
				public void onAdClickStart(a_2 ad) {

				}

				@Override
				public void onAdfilled() {

				}

				@Override
				public void onAdClicked(a_2 ad) {
					// This is the only click callback with an effect; the start, end and filled
					// callbacks do nothing.
					BralaVoStaticNativeAd.this.notifyAdClicked();
				}

				@Override
				public void onAdClickEnd(a_2 ad) {

				}

			});
			mNativeAds.a();
		}

		@Override
		public void prepare(final View view) {
			// The tracker later calls recordImpression, which reports the impression to MoPub.
			mImpressionTracker.addView(view, this);
			mNativeAds.a(mAd, view);
		}

		@Override
		public void clear(@NonNull final View view) {
			mImpressionTracker.removeView(view);
			mNativeAds.b();
		}

		@Override
		public void recordImpression(final View view) {
			notifyAdImpressed();
		}

		@Override
		public void destroy() {
			// The null check lets destroy run more than once; later calls skip c() but still
			// destroy the tracker.
			if (mNativeAds != null) {
				mNativeAds.c();
				mNativeAds = null;
			}
			mImpressionTracker.destroy();
			mAd = null;
		}
	}
}
