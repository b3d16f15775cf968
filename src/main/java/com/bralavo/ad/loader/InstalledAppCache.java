/*
 * Stores a list of ClickRecord entries (campaign id, package name and update time) as a JSON array
 * in the "installed" SharedPreferences file, under a key made of an app id followed by
 * "_installed". saveInstalledApps writes or removes the entry for AppConfig's app id, while
 * getInstalledJson and loadInstalledMap read it back for an id the caller supplies. parseAppInfos
 * turns the raw JSON into a set, which AdLoader uses to fill its ins_ads parameter. The singleton
 * keeps the Context passed to the first getInstance call.
 */
package com.bralavo.ad.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bralavo.ad.model.ClickRecord;
import com.bralavo.ad.util.Logger;

/**
 * 安装列表缓存类
 */
public class InstalledAppCache {
    private static InstalledAppCache instance;
    private Context context;
    private SharedPreferences prefs;
    private InstalledAppCache(Context context) {
        this.context = context;
    }
    /**
     * Double-checked creation means only the first call's context is stored and later contexts are
     * ignored. If that first context is null, every read returns empty or null and every save does
     * nothing.
     */
    public static InstalledAppCache getInstance(Context context) {
        if (null == instance) {
            synchronized (InstalledAppCache.class) {
                if (null == instance) {
                    instance = new InstalledAppCache(context);
                }
            }
        }
        return instance;
    }
    /**
     * Returns "" both when no context is held and when nothing is stored for the id.
     */
    public final String getInstalledJson(String appId) {
        if (null == this.context) {
            return "";
        } else {
            this.prefs = this.context.getSharedPreferences("installed", Context.MODE_PRIVATE);
            return this.prefs.getString(appId + "_installed", "");
        }
    }

    /**
     * Builds a new set from the JSON array, where missing fields become "" or 0 through optString
     * and optLong. A parse failure stops the loop and returns whatever was added before it. A null
     * or empty string yields an empty set, never null.
     */
    public static CopyOnWriteArraySet<ClickRecord> parseAppInfos(String jsonStr) {
        CopyOnWriteArraySet<ClickRecord> set = new CopyOnWriteArraySet<ClickRecord>();
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray array = new JSONArray(jsonStr);
                for (int i = 0; i < array.length(); i++) {
                    ClickRecord record = new ClickRecord();
                    JSONObject item = array.getJSONObject(i);
                    record.setCampaignId(item.optString("campaignId"));
                    record.setPackageName(item.optString("packageName"));
                    record.setUpdateTime(item.optLong("updateTime"));
                    set.add(record);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception | Error ignored) {

            }
        }
        return set;
    }

    /**
     * Keys records by package name, so a later entry with the same package replaces an earlier
     * one. Returns null only when no context is held, and returns an empty or partial map when the
     * JSON is bad.
     */
    public final HashMap<String, ClickRecord> loadInstalledMap(String appId) {
        if (null == this.context) {
            return null;
        } else {
            HashMap<String, ClickRecord> datas = new HashMap<String, ClickRecord>();
            try {
                this.prefs = this.context.getSharedPreferences("installed", Context.MODE_PRIVATE);
                String jsonStr = this.prefs.getString(appId + "_installed","");
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONArray array = new JSONArray(jsonStr);
                    for (int i = 0; i < array.length(); i++) {
                        ClickRecord record = new ClickRecord();
                        JSONObject item = array.getJSONObject(i);
                        record.setCampaignId(item.optString("campaignId"));
                        record.setPackageName(item.optString("packageName"));
                        record.setUpdateTime(item.optLong("updateTime"));
                        datas.put(record.getPackageName(), record);
                    }

                }
            } catch (Exception | Error ignored) {
                // ignored
            }
            return datas;
        }
    }

    /**
     * *保存安装的应用到sp
     */
    public final void saveInstalledApps(Collection<ClickRecord> records) {
        Logger.d("saveAppInfo---------------2------------------>"," " + (records == null ? 0 : records.size()));
        if (null == this.context) {
            return;
        }

        // A null or empty collection removes the stored entry instead of writing an empty array.
        if (null != records && records.size() > 0) {
            try {
                String jsonStr = ClickRecord.toJson(records);
                this.prefs = this.context.getSharedPreferences("installed", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.prefs.edit();
                Logger.d("saveAppInfo---------------3------------------>"," " + jsonStr);
                // The key uses AppConfig's app id, so readers find this entry only when they pass
                // that same id.
                editor.putString(AppConfig.getInstance().getAppId() + "_installed",jsonStr);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error err) {

            }
        } else {
            try {
                this.prefs = this.context.getSharedPreferences("installed", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.remove(AppConfig.getInstance().getAppId() + "_installed");
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error err) {

            }
        }
    }
}
