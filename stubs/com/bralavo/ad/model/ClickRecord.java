// Stand-in for the bralavo ad SDK's record of an advertised app that was installed (campaign id,
// package name, time), kept as JSON in the "installed" preferences by InstalledAppCache.
package com.bralavo.ad.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class ClickRecord {

    private String campaignId;
    private String packageName;
    private long updateTime;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /** A JSON array of {campaignId, packageName, updateTime}, the form InstalledAppCache reads. */
    public static String toJson(Collection<ClickRecord> records) throws JSONException {
        JSONArray array = new JSONArray();
        for (ClickRecord record : records) {
            JSONObject item = new JSONObject();
            item.put("campaignId", record.campaignId);
            item.put("packageName", record.packageName);
            item.put("updateTime", record.updateTime);
            array.put(item);
        }
        return array.toString();
    }
}
