/*
 * Gson model of one content entry, held in the item and watermark lists of GeofenceModel and
 * KeyCategory. It carries identity, slot, title, price tier, start and expire dates, app-version
 * bounds, zip and thumbnail URLs and status, all read from server JSON. The extra* fields and the
 * isDownloaded/isSelected flags hold values that no JSON key names. Most fields are reached
 * through getters and setters; the two flags are public.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ContentItem {

    @SerializedName("id")
    private String id;

    @SerializedName("key_id")
    private int keyId;

    @SerializedName("item_type")
    private String itemType;

    @SerializedName("slot_no")
    private int slotNo;

    @SerializedName("title")
    private String title;

    @SerializedName("price_tier")
    private int priceTier;

    /**
     * Both dates stay null unless the JSON supplies them; no method in this class compares them
     * with the current time.
     */
    @SerializedName("start_date")
    private Date startDate = null;

    @SerializedName("expire_date")
    private Date expireDate = null;

    @SerializedName("min_app_version")
    private int minAppVersion;

    @SerializedName("max_app_version")
    private int maxAppVersion;

    @SerializedName("zip_url")
    private String zipUrl;

    @SerializedName("thumbnail_cdn")
    private String thumbnailCdn;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("published_at")
    private Date publishedAt;

    @SerializedName("status")
    private String status;

    @SerializedName("vungle_ad")
    private int vungleAd;

    @SerializedName("detectOption")
    private String detectOption;

    private int extraCount;
    private int extraIndex;
    private String extraName;
    private String extraText;

    public void setExtraName(String extraName) {
        this.extraName = extraName;
    }

    public String getExtraName() {
        return extraName;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    /**
     * Log labels differ from field names: id prints as itemId, thumbnailUrl as iconImage,
     * thumbnailCdn as iconUrl, startDate as beginDate, expireDate as endDate and publishedAt as
     * updatedAt. The extra fields, detectOption, vungleAd and the two booleans are left out.
     */
    @Override
    public String toString() {
        return "[keyId:" + keyId
                + ", itemType:" + itemType
                + ", itemId:" + id
                + ", iconImage:" + thumbnailUrl
                + ", slotNo:" + slotNo
                + ", title:" + title
                + ", priceTier:" + priceTier
                + ", beginDate:" + startDate
                + ", endDate:" + expireDate
                + ", minAppVersion:" + minAppVersion
                + ", maxAppVersion:" + maxAppVersion
                + ", zipUrl:" + zipUrl
                + ", iconUrl:" + thumbnailCdn
                + ", updatedAt:" + publishedAt
                + ", status:" + status
                + "]";
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getSlotNo() {
        return slotNo;
    }

    public void setSlotNo(int slotNo) {
        this.slotNo = slotNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriceTier() {
        return priceTier;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getVungleAd() {
        return vungleAd;
    }

    public void setVungleAd(int vungleAd) {
        this.vungleAd = vungleAd;
    }

    public int getExtraCount() {
        return extraCount;
    }

    public void setExtraCount(int extraCount) {
        this.extraCount = extraCount;
    }

    public String getDetectOption() {
        return detectOption;
    }

    public void setDetectOption(String detectOption) {
        this.detectOption = detectOption;
    }

    public int getExtraIndex() {
        return extraIndex;
    }

    public void setExtraIndex(int extraIndex) {
        this.extraIndex = extraIndex;
    }

    public boolean isDownloaded = false;
    public boolean isSelected = false;
}
