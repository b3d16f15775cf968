/*
 * Pulls three kinds of server content and stores only what has changed: the category list, the
 * floating-button config and the geofence sticker set. Each load method takes its result straight
 * from a request's execute call. It compares the server's timestamp or version with the one kept
 * in AppPreferences, writes the database or storage only when the server's is different or newer,
 * and then records the new value. The two shouldShow methods decide from preferences and the
 * current time whether a notice or update prompt appears. After geofences are saved, pending
 * watermarks go to a WatermarkDownloader and each geofence's stickers are queued on the caller's
 * ContentsDownloader.
 */
package com.alraro.lollicam.models.content;

import android.content.Context;
import android.text.TextUtils;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.HideNoticeList;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ApiInfo;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.FloatingButtonConfig;
import com.alraro.lollicam.models.FloatingButtonResponse;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.GeofenceSync;
import com.alraro.lollicam.models.Notice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.network.NetworkException;
import com.alraro.lollicam.network.request.CategoryListRequest;
import com.alraro.lollicam.network.request.FloatingButtonsRequest;
import com.alraro.lollicam.network.request.GeofenceListRequest;
import com.alraro.lollicam.floating.FloatingButtonStorage;
import com.alraro.lollicam.storage.WatermarkStorage;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.alraro.lollicam.utils.DateUtils;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.LinkActions;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentsNetworkLoader {
    private final String tag = "ContentsNetworkLoader";

    private final Context context;
    /**
     * Built in the constructor with the same context and used only by autoDownloadWatermarks.
     */
    private final WatermarkDownloader watermarkDownloader;
    /**
     * Shared with the caller; loadGeoStickers enqueues every geofence sticker on it.
     */
    private final ContentsDownloader itemDownloader;

    /**
     * The passed ContentsDownloader is kept as itemDownloader and fetches the geofences' stickers;
     * watermark downloads go through a WatermarkDownloader built here.
     */
    public ContentsNetworkLoader(Context context, ContentsDownloader downloader) {
        if (SLConfig.isDebug()) {
            SLLog.i(tag, "created");
        }

        this.context = context;
        this.itemDownloader = downloader;
        this.watermarkDownloader = new WatermarkDownloader(context);
    }

    /**
     * Returns false only for a null response or a NetworkException; an unchanged list and a newly
     * saved list both return true. For example, with 1000 cached, a server stamp of 1000 returns
     * true without saving, and a stamp of 1200 saves the list and caches 1200.
     */
    public boolean loadCategories() {
        // make request
        CategoryListRequest request = new CategoryListRequest(context);
        ApiInfo response;

        // handle result
        try {
            response = request.execute();
            if (response == null) {
                SLLog.d(tag, "no categories.");
                return false;
            } else {
                SLLog.d(tag, "category list is received " + response);
                // The notice and version info come with every response; MainFragment reads them
                // at the next launch.
                AppPreferences.getInstance(context).setNoticeViewModel(response.notice);
                AppPreferences.getInstance(context).setUpdateViewModel(response.version);
                long lastTime = response.lastUpdatedAt;
                long cachedLastUpdatedAt = AppPreferences.getInstance(context).getCategoryLastUpdatedAt();
                SLLog.i(tag, "get categories: (before=" + cachedLastUpdatedAt + ", now=" + lastTime + ")");

                // An equal or older server stamp skips the save, so a server stamp below the
                // cached one is never written either.
                if (cachedLastUpdatedAt >= lastTime) {
                    return true;
                }

                // The database is written before the stamp is stored, so if saving throws, the old
                // stamp stays and the next call saves again.
                ContentsDatabase.getInstance().saveCategories(response);
                AppPreferences.getInstance(context).setCategoryLastUpdatedAt(lastTime);
            }
        } catch (NetworkException ex) {
            SLLog.e(tag, "" + ex);
            return false;
        }

        return true;
    }

    /**
     * Returns a config only when it was saved as a new version. Null covers an unchanged version,
     * a response without config and a network error alike, so callers can't tell these apart.
     */
    public FloatingButtonConfig loadFloatingButtons() {
        FloatingButtonConfig config = null;
        // make request
        FloatingButtonsRequest request = new FloatingButtonsRequest(context);

        try {
            FloatingButtonResponse response = request.execute();
            if (response != null && response.getConfig() != null) {

                SLLog.d(tag, "floating button request complete. " + response);
                config = updateFloatingButtons(response.getConfig());
            } else {
                if (SLConfig.isDebug()) SLLog.d(tag, "floating button is null.");
            }
        } catch (NetworkException ne) {
            if (SLConfig.isDebug()) SLLog.e(tag, "" + ne);
        }
        return config;
    }

    /**
     * For example, with stored version 3 and config version 4, it saves the buttons and items,
     * stores 4 and returns the config. With 4 stored and 4 received, it saves nothing and returns
     * null. A null config or null button list also returns null without touching storage.
     */
    private FloatingButtonConfig updateFloatingButtons(FloatingButtonConfig config) {
        if (config != null && config.floatingButtons != null) {
            boolean needUpdate = false;
            int before = AppPreferences.getInstance(context).getFloatingButtonsVersion();

            // 버전 정보가 다를 때만 업데이트 한다. 초기화일 경우 -1
            if (before == -1 || before != config.version) {
                // Storage is saved before the version is recorded, so a save that throws leaves
                // the old version in place and is retried on the next load.
                FloatingButtonStorage.getInstance(context).save(config.floatingButtons, config.items);
                needUpdate = true;
                AppPreferences.getInstance(context).setFloatingButtonsVersion(config.version);
            }

            if (SLConfig.isDebug())
                SLLog.d(tag, "updateFloatingButtons " + needUpdate + " " + before + " " + config.version);

            return needUpdate ? config : null;
        }
        return null;
    }

    /**
     * Checks run in order: null, expiry, the user's hide list, then each button link; the first
     * one that fails hides the notice. Expiry is strict, so a notice whose until equals now is
     * still shown.
     */
    public boolean shouldShowNotice(Notice notice) {
        if (notice == null) {
            return false;
        }

        long now = DateUtils.toTimestamp(new Date());

        if (now > notice.getUntil()) {
            if (SLConfig.isDebug())
                SLLog.d(tag, "need to hide notice. notice expired." + now + " " + notice.getUntil());
            return false;
        }

        HideNoticeList hideList = AppPreferences.getInstance(context).getHideWebNotice();

        if (hideList != null && hideList.isNoticeHidden(context, notice.getId())) {
            if (SLConfig.isDebug())
                SLLog.d(tag, "need to hide notice. user checked hide WebView 1 day.");
            return false;
        }

        // A button that links to a category scheme hides the whole notice when that category is
        // absent locally, and the same holds for the no button below; links that aren't category
        // schemes pass.
        if (notice.getOkButton() != null && LinkActions.isCategoryScheme(notice.getOkButton())
                && !LinkActions.hasCategory(context, notice.getOkButton())) {
            if (SLConfig.isDebug())
                SLLog.d(tag, "need to hide notice. ok scheme is specific category that is not exist in database.");
            return false;
        }

        if (notice.getNoButton() != null && LinkActions.isCategoryScheme(notice.getNoButton())
                && !LinkActions.hasCategory(context, notice.getNoButton())) {
            if (SLConfig.isDebug())
                SLLog.d(tag, "need to hide notice. no scheme is specific category that is not exist in database.");
            return false;
        }

        return true;
    }

    /**
     * Shows the update notice only when both version names parse as floats and the server's is
     * newer. For example, current "2.5" and server "2.6" or "2.10" show it; "2.5.1" fails parsing
     * and hides it.
     */
    public boolean shouldShowUpdateNotice(VersionInfo version) {
        if (version == null) {
            return false;
        }

        HideNoticeList hideList = AppPreferences.getInstance(context).getHideWebNotice();
        // The update prompt shares the web-notice hide list under the fixed id "Update".
        if (hideList != null && hideList.isNoticeHidden(context, "Update")) {
            if (SLConfig.isDebug())
                SLLog.d(tag, "need to hide update notice. user checked update notice today.");
            return false;
        }

        try {
            String curName = DeviceUtils.getVersionName(context);
            // The float parses only reject names that aren't one decimal number and give upVersion
            // for the log; the decision uses the split parts. So server "2.05" against current
            // "2.5" compares minor 5 with 5 and is not newer.
            float curVersion = Float.valueOf(curName);
            float upVersion = Float.valueOf(version.getVersion());
            // The major and then the minor parts are compared as numbers, so 1.10 is newer than 1.9.
            String[] cur = (curName + ".0").split("\\.");
            // Appending ".0" gives a name with no dot a minor part of 0. Server "3" becomes
            // ["3","0"], and against current "2.9" the major difference of 1 shows the prompt.
            String[] up = (version.getVersion() + ".0").split("\\.");
            int major = Integer.parseInt(up[0]) - Integer.parseInt(cur[0]);
            if (major > 0 || major == 0 && Integer.parseInt(up[1]) > Integer.parseInt(cur[1])) {
                if (SLConfig.isDebug())
                    SLLog.e(tag, "need to show update notice. need to update to " + upVersion);
                return true;
            }
            if (SLConfig.isDebug())
                SLLog.e(tag, "need to hide update notice. this version is newest version.");
        } catch (NumberFormatException ne) {
            if (SLConfig.isDebug())
                SLLog.e(tag, "need to hide update notice. invalid version name. (curr=" + DeviceUtils.getVersionName(context)
                        + ", update=" + version.getVersion() + ")");
        } catch (NullPointerException npe) {
            // A null version name on either side reaches here through Float.valueOf and hides the
            // prompt.
            if (SLConfig.isDebug()) SLLog.e(tag, "need to hide update notice. invalid version name. null");
        }
        return false;
    }

    /**
     * Returns false only when no sync or no geofence list came back. Otherwise it returns true
     * whether or not the database was updated, and the country is remembered either way.
     */
    public boolean loadGeoStickers(String countryCode) {
        if (SLConfig.isDebug()) SLLog.d(tag, "geo-mode: loadGeoStickers");

        GeofenceSync geofenceSync = requestGeoStickers(countryCode);

        if (geofenceSync == null || geofenceSync.getGeofences() == null) {
            return false;
        }

        long currentSyncTime = geofenceSync.getLastSyncAt();
        long lastSyncTime = AppPreferences.getInstance(context).getGeoLastSyncAt();
        // Geo test mode forces a full update even when the server's sync time isn't newer.
        // Otherwise an equal or older time skips it: stored 500 and server 500 saves nothing and
        // queues no downloads.
        if (!AppPreferences.getInstance(context).isGeoTestMode() && currentSyncTime <= lastSyncTime) {
            if (SLConfig.isDebug())
                SLLog.d(tag, "geo-mode: loadGeoStickers: lastSync=" + lastSyncTime + ", currSync=" + currentSyncTime);
        } else {
            if (SLConfig.isDebug()) SLLog.d(tag, "geo-mode: loadGeoStickers: update DB");

            for (GeofenceModel geofence : geofenceSync.getGeofences()) {
                if (geofence.getWatermarks() != null) {
                    for (ContentItem watermark : geofence.getWatermarks()) {
                        // Each geofence's watermarks are typed "watermark" before the save, so
                        // they are stored with that type.
                        watermark.setItemType("watermark");
                    }
                }
            }

            // DB 업데이트
            GeofenceStorage.saveGeofences(context, geofenceSync.getGeofences());

            // The sync time is stored after the save, so a save that throws leaves the old time
            // and the next call updates again.
            AppPreferences.getInstance(context).setGeoLastSyncAt(currentSyncTime);

            // 워터마크 자동 다운로드
            autoDownloadWatermarks();

            // Each geofence's stickers are fetched as the other items are, into the contents
            // folder; with no category or slot, no panel cell is updated when they are done.
            for (GeofenceModel geofence : geofenceSync.getGeofences()) {
                if (geofence.getItems() != null) {
                    for (ContentItem item : geofence.getItems()) {
                        // A new slot is made for each appearance, so an item listed under two
                        // geofences is enqueued twice.
                        itemDownloader.enqueue(new ItemSlot(new StickerInfo(item), -1, -1));
                    }
                }
            }
        }

        // Uses the same fallback as GeofenceListRequest: countryCode when non-empty, otherwise the
        // device's country in upper case.
        String country = Locale.getDefault().getCountry().toUpperCase();
        String code = (countryCode != null && !countryCode.isEmpty()) ? countryCode : country;
        // Stored even when the update was skipped, so it always holds the country of the latest
        // call that got geofences.
        AppPreferences.getInstance(context).setGeoLastLocale(code);
        return true;
    }

    /**
     * Returns null for both a null result and a NetworkException, so loadGeoStickers treats them
     * the same way.
     */
    private GeofenceSync requestGeoStickers(String countryCode) {
        // make request
        GeofenceListRequest request = new GeofenceListRequest(context, countryCode);

        // handle result
        GeofenceSync geofenceSync = null;
        try {
            geofenceSync = request.execute();
            if (geofenceSync != null) {
                if (SLConfig.isDebug()) SLLog.d(tag, "geo-mode: geo-sticker request complete. " + geofenceSync);
            } else {
                if (SLConfig.isDebug()) SLLog.d(tag, "geo-mode: geo-sticker result is null.");
            }
        } catch (NetworkException ne) {
            if (SLConfig.isDebug()) SLLog.e(tag, "geo-mode: " + ne);
        }
        return geofenceSync;
    }

    /**
     * Scans every watermark WatermarkStorage returns, not only this sync's. It starts a download
     * for each whose status is neither "normal" nor "downloading"; a null status also downloads,
     * since TextUtils.equals(null, x) is false.
     */
    private void autoDownloadWatermarks() {
        List<ContentItem> watermarks = WatermarkStorage.getInstance(context).getWatermarks();
        if (SLConfig.isDebug())
            SLLog.d(tag, "category watermark size=" + watermarks.size());

        for (ContentItem watermark : watermarks) {
            if (TextUtils.equals(watermark.getStatus(), "normal") ||
                    TextUtils.equals(watermark.getStatus(), "downloading")) {
                continue;
            }

            watermarkDownloader.download(watermark);
            if (SLConfig.isDebug()) SLLog.i(tag, "auto-download watermark: " + watermark.getId());
        }
    }
}
