/*
 * Gson model of one content category: id, slot number, title, price tier, background color, an
 * optional web link and two ContentItem lists, items and watermarks. Callers read and replace its
 * parts through the accessors. containsItem reports whether an item id appears in items.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class KeyCategory {
    /**
     * The nested weblink_info object: text, background color, link, link type and market URL.
     * Being static, it is built on its own without a KeyCategory.
     */
    public static class WebLink {
        @SerializedName("text")
        public String text;

        @SerializedName("bgcolor")
        public String bgColor;

        @SerializedName("link")
        public String link;

        @SerializedName("link_type")
        public String linkType;

        @SerializedName("market_url")
        public String marketUrl;

        /**
         * Joins text, link, linkType and marketUrl with spaces. bgColor is not printed, and null
         * fields print as "null".
         */
        @Override
        public String toString() {
            return text + " " + link + " " + linkType + " " + marketUrl;
        }
    }

    private int keyId;

    @SerializedName("id")
    private String categoryId;

    @SerializedName("slot_no")
    private int categoryNo;

    @SerializedName("title")
    private String title;

    @SerializedName("price_tier")
    private int priceTier;

    /**
     * Both lists start empty, so a category built in code, or parsed from JSON that omits them,
     * gives an empty list rather than null. setItems and setWatermarks can still store null.
     */
    @SerializedName("items")
    private List<ContentItem> items = new ArrayList<>();

    @SerializedName("watermarks")
    private List<ContentItem> watermarks = new ArrayList<>();

    @SerializedName("bgcolor")
    private String bgColor;

    @SerializedName("weblink_info")
    private WebLink webLink;

    /**
     * Lists print as their sizes, or -1 when null. webLink prints through WebLink.toString.
     */
    @Override
    public String toString() {
        return "["
                + "keyId:" + keyId
                + ", categoryId:" + categoryId
                + ", categoryNo:" + categoryNo
                + ", title:" + title
                + ", priceTier:" + priceTier
                + ", items:" + ((items != null) ? items.size() : -1)
                + ", bgColor:" + bgColor
                + ", watermarks:" + ((watermarks != null) ? watermarks.size() : -1)
                + ", web_link:" + webLink
                + "]";
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryNo() {
        return categoryNo;
    }

    public void setCategoryNo(int categoryNo) {
        this.categoryNo = categoryNo;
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

    public void setPriceTier(int priceTier) {
        this.priceTier = priceTier;
    }

    public List<ContentItem> getItems() {
        return items;
    }

    public void setItems(List<ContentItem> items) {
        this.items = items;
    }

    public String getBgColor() {
        return this.bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public List<ContentItem> getWatermarks() {
        return watermarks;
    }

    public void setWatermarks(List<ContentItem> watermarks) {
        this.watermarks = watermarks;
    }

    public WebLink getWebLink() {
        return webLink;
    }

    public void setWebLink(WebLink webLink) {
        this.webLink = webLink;
    }

    /**
     * Scans items in order, comparing each item's id with itemId through equals, and stops at the
     * first match. Returns false when items is null or empty. Example: ids ["a", "b"] with itemId
     * "b" return true after two comparisons.
     */
    public boolean containsItem(String itemId) {
        boolean isSame = false;
        if (items != null) {
            for (ContentItem item : items) {
                if (item.getId().equals(itemId)) {
                    isSame = true;
                    break;
                }
            }
        }
        return isSame;
    }

    private List<ContentItem> pendingItems = new ArrayList<>();
    private List<ContentItem> pendingWatermarks = new ArrayList<>();
}
