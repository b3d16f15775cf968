/*
 * Builds an ad request from the fields set through the setters and the credentials chosen in the
 * constructor, sends it with HttpRequest, and reports the outcome to a CampaignLoadCallback.
 * buildParams reads every field at the moment load is called, so setters must run before load to
 * take effect. The isLoading flag is shared between load and the listener: load sets it and
 * ignores further calls until onLoadError, onLoadFinish or onCancel clears it, or until a caught
 * failure in load clears it. When no power value is set, the request also carries an installed-ad
 * id list.
 */
package com.bralavo.ad.loader;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

import com.bralavo.ad.model.AdResponse;
import com.bralavo.ad.model.ClickRecord;
import com.bralavo.ad.net.HttpRequest;
import com.bralavo.ad.net.LoadListener;
import com.bralavo.ad.util.CryptoUtils;
import com.bralavo.ad.util.Logger;

public class AdLoader {
    protected boolean sandbox;

    protected String appId;
    protected String appKey;
    public Context context;
    public String placementId;
    public boolean isLoading;

    protected LoadListener listener;

    public CampaignLoadCallback callback;

    private int adCategory;
    private int noticeType;
    private int requestNum;
    private int adNum;
    private String pageSize;
    private String removeAds;
    private String vbid;
    private int offset;
    /**
     * Zero by default; enableOnlyIm sets it to 1, and only a positive value adds the only_im
     * parameter.
     */
    private int onlyIm;

    private String adsId;
    private String format;

    /**
     * When non-empty, power is sent and also suppresses every installed-list parameter (removeads
     * and ins_ads) in buildParams.
     */
    private String power;
    private String scenario; // 广告场景
    private String preId;

    public final void setAdCategory(int adCategory) {
        this.adCategory = adCategory;
    }

    public final void setRequestNum(int requestNum) {
        this.requestNum = requestNum;
    }

    public final void setAdNum(int adNum) {
        this.adNum = adNum;
    }

    public final void setRemoveAds(String removeAds) {
        this.removeAds = removeAds;
    }

    /**
     * Explicit installed-ad list; when empty, buildParams falls back to AppConfig's id list and
     * then to the JSON cached by InstalledAppCache.
     */
    private String insAds;

    public final void setVbid(String vbid) {
        this.vbid = vbid;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final void enableOnlyIm() {
        this.onlyIm = 1;
    }

    public final void setAdsId(String adsId) {
        this.adsId = adsId;
    }

    public final void setFormat(String format) {
        this.format = format;
    }
    public final String getPower() {
        return power;
    }
    public final void setPower(String power) {
        this.power = power;
    }

    public final void setScenario(String scenario) {
        this.scenario = scenario;
    }
    public final String getScenario() {
        return this.scenario;
    }

    public final void setPreId(String preId) {
        this.preId = preId;
    }

    /**
     * @param context 上下文
     * @param placementId 广告位ID
     * @param sandbox 是否是sandbox广告位
     */
    public AdLoader(Context context, String placementId, boolean sandbox) {
        this.context = context;
        this.placementId = placementId;
        this.isLoading = false;
        this.sandbox = sandbox;
        // Sandbox loaders take the fixed credentials from RequestKeys. Other loaders copy appId
        // and appKey from the AppConfig singleton here, so AppConfig changes made after
        // construction do not reach this loader.
        if(sandbox){
            this.appId = RequestKeys.SANDBOX_APP_ID;
            this.appKey = RequestKeys.SANDBOX_APP_KEY;
        }else{
            this.appId = AppConfig.getInstance().getAppId();
            this.appKey = AppConfig.getInstance().getAppKey();
        }
        // noticeType has no setter, so it keeps the RequestKeys default read at construction,
        // which is 1 unless that static was reassigned.
        this.noticeType = RequestKeys.defaultNoticeType;
    }

    /**
     * reqFlag true sends req_type 1 and false sends 2. Optional strings are added only when
     * non-empty and optional ints only when positive, while r_num, n_num, offset and the format
     * key are always put, even when 0 or null.
     */
    private Map<String, Object> buildParams(boolean reqFlag) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(RequestKeys.KEY_APP_ID, appId);
        params.put(RequestKeys.KEY_PLACEMENT_ID, placementId);
        // The code value is the CryptoUtils hash of appId concatenated with appKey, so it changes
        // whenever either credential changes.
        params.put(RequestKeys.KEY_CODE, CryptoUtils.hash(appId + appKey));
        if(adCategory > 0) {
            params.put(RequestKeys.KEY_AD_CATEGORY, String.valueOf(adCategory));
        }
        params.put(RequestKeys.KEY_REQUEST_NUM, requestNum);
        params.put(RequestKeys.KEY_AD_NUM, adNum);
        if(noticeType > 0) {
            params.put(RequestKeys.KEY_NOTICE_TYPE, String.valueOf(noticeType));
        }
        if(!TextUtils.isEmpty(pageSize)) {
            params.put(RequestKeys.KEY_PAGE_SIZE, pageSize);
        }
        if(!TextUtils.isEmpty(vbid)) {
            params.put(RequestKeys.KEY_VBID, vbid);
        }
        params.put(RequestKeys.KEY_OFFSET, offset);
        if(this.onlyIm > 0) {
            params.put(RequestKeys.KEY_ONLY_IM, this.onlyIm);
        }
        if (!TextUtils.isEmpty(adsId)) {
            params.put(RequestKeys.KEY_ADS_ID, adsId);
        }

        params.put(RequestKeys.KEY_FORMAT, this.format);

        if (!TextUtils.isEmpty(power)){
            params.put(RequestKeys.KEY_POWER, power);
        }

        if (!TextUtils.isEmpty(scenario)){
            params.put(RequestKeys.KEY_SCENARIO, scenario);
        } // 广告场景

        // Sources for ins_ads are tried in order: insAds, then the AppConfig id list, then the
        // cached preference JSON. The first non-empty source wins and later ones are not read.
        // Example: with insAds empty and AppConfig returning [12, 34], ins_ads becomes "[12,34]"
        // and the preference cache is never opened.
        if (TextUtils.isEmpty(power)) { // 有power时不传安装列表
            if (!TextUtils.isEmpty(removeAds)) {
                params.put(RequestKeys.KEY_REMOVE_ADS, removeAds);
            }
            if (!TextUtils.isEmpty(insAds)) {
                params.put(RequestKeys.KEY_INS_ADS, insAds);
            } else {
                // 从配置文件里读取安装列表
                JSONArray installedIds = new JSONArray();
                List<Long> insAdsIds = AppConfig.getInstance().getInstalledAdIds();
                if (null != insAdsIds && insAdsIds.size() > 0) {
                    for (Long id : insAdsIds) {
                        installedIds.put(id.longValue());
                    }
                }
                if (installedIds.length() > 0) {
                    params.put(RequestKeys.KEY_INS_ADS, installedIds.toString());
                } else {
                    // 拼接SP里的安装列表JSON
                    String installedJson = InstalledAppCache.getInstance(AppConfig.getInstance().getContext()).getInstalledJson(AppConfig.getInstance().getAppId());
                    if (!TextUtils.isEmpty(installedJson)) {
                        JSONArray installed = new JSONArray();
                        // collectAppIds returns null for a null or empty set, so the null check
                        // below is required.
                        List<Long> ids = collectAppIds(InstalledAppCache.parseAppInfos(installedJson));
                        if (null != ids && ids.size() > 0) {
                            for (Long id : ids) {
                                installed.put(id.longValue());
                            }
                        }
                        if (installed.length() > 0) {
                            params.put(RequestKeys.KEY_INS_ADS, installed.toString());
                        }
                    }
                }
            }
        }
        params.put(RequestKeys.KEY_REQ_TYPE, reqFlag ? 1 : 2);
        if (!TextUtils.isEmpty(this.preId)) {
            params.put(RequestKeys.KEY_PRE_PID, preId);
        }
        return params;
    }

    /**
     * Parses each record's campaign id as a long and keeps only the first occurrence of each id,
     * in iteration order. Ids that fail to parse are skipped after their stack trace is printed.
     * Returns null for a null or empty set, or when anything else throws. Example: campaign ids
     * "7", "x", "7", "9" give [7, 9].
     */
    private static List<Long> collectAppIds(CopyOnWriteArraySet<ClickRecord> records) {
        try {
            if (records != null && records.size() > 0) {
                Iterator<ClickRecord> ite = records.iterator();
                List<Long> appIds = new ArrayList<Long>();
                while (ite.hasNext()) {
                    ClickRecord record = ite.next();
                    try {
                        Long appId = Long.parseLong(record.getCampaignId());
                        if (!appIds.contains(appId)) {
                            appIds.add(appId);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                return appIds;
            }
        } catch (Throwable ee) {

        }
        return null;
    }

    public final void setCallback(CampaignLoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns immediately while an earlier request is still pending. Otherwise it builds a fresh
     * HttpRequest on each call but reuses the listener created on the first call.
     */
    public void load(boolean reqFlag) {
        if(this.isLoading) {
            Logger.d(TAG, "isLoading = true return");
            return;
        }
        this.isLoading = true;
        try {
            HttpRequest request = new HttpRequest(buildParams(reqFlag));

            if(this.listener == null) {
                // The listener is created once and kept. Each of its end callbacks clears
                // isLoading before notifying, and it reads the callback field at that moment, so a
                // callback replaced through setCallback receives the results of later requests.
                this.listener = new LoadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoadError(String msg) {
                        AdLoader.this.isLoading = false;
                        if (AdLoader.this.callback != null){
                            AdLoader.this.callback.onFailure(msg);
                        }
                    }

                    @Override
                    public void onLoadFinish(int errorCode, Object result) {
                        Logger.d(TAG, "onLoadFinish");
                        AdLoader.this.isLoading = false;
                        // The result is cast to AdResponse. A non-null response with a callback
                        // set returns after onSuccess. A null response reports "result is null" if
                        // a callback is set.
                        AdResponse response = (AdResponse)result;
                        if (response != null) {
                            Logger.d(TAG, "result != null");
                            if (AdLoader.this.callback != null) {
                                AdLoader.this.callback.onSuccess(response);
                                return;
                            }
                        }

                        if (AdLoader.this.callback != null){
                            AdLoader.this.callback.onFailure("result is null");
                        }
                    }

                    @Override
                    public void onCancel() {
                        AdLoader.this.isLoading = false;
                        if (AdLoader.this.callback != null){
                            AdLoader.this.callback.onFailure("request is cancel");
                        }
                    }
                };
            }

            // setSpecialFormat is applied only when the format string is 280 or 282, compared
            // without regard to case.
            if (!TextUtils.isEmpty(this.format) && (this.format.equalsIgnoreCase("280") || this.format.equalsIgnoreCase("282"))) {
                request.setSpecialFormat();
            }
            // 主线程传2，否则传1
            request.execute(this.listener, Looper.myLooper() == Looper.getMainLooper() ? 2 : 1);
        } catch (Exception e) {
            this.isLoading = false;
        } catch (OutOfMemoryError oom) {
            System.gc();
            this.isLoading = false;
        } catch (Error err) {
            this.isLoading = false;
        }

    }

    public static final String TAG = "a";
}
