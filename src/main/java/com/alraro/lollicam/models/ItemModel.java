/*
 * Holds one downloadable content item as a Realm object that Gson can also fill straight from
 * JSON, with @SerializedName mapping snake_case keys such as zip_file and num_stickers onto the
 * fields. Each realmGet$/realmSet$ pair reads or writes its field directly. toString builds its
 * text through those getters rather than the fields, so it prints whatever the accessors return.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_alraro_lollicam_models_ItemModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ItemModel extends RealmObject implements com_alraro_lollicam_models_ItemModelRealmProxyInterface {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("zip_file")
    public String zipFile;

    /**
     * These counts are primitive ints, so a JSON payload without the key leaves them at 0 instead
     * of null.
     */
    @SerializedName("num_stickers")
    public int numStickers;

    @SerializedName("num_effects")
    public int numEffects;

    @SerializedName("num_bgms")
    public int numBgms;

    @SerializedName("num_filters")
    public int numFilters;

    @SerializedName("num_masks")
    public int numMasks;

    @SerializedName("has_trigger")
    public boolean hasTrigger;

    @SerializedName("status")
    public String status;

    /**
     * Kept as a long; Gson reads the updated_at number into it, and a missing key leaves 0.
     */
    @SerializedName("updated_at")
    public long updatedAt;

    public String downloadStatus;

    public boolean isFavorite;

    public int slotNo;

    /**
     * Gson and plain new calls produce an instance of this class itself, so the instanceof check
     * fails and nothing is injected; only a subclass implementing RealmObjectProxy enters the
     * branch.
     */
    public ItemModel() {
        // Realm proxies need their object context set up on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Every value comes from a realmGet$ call, so the text follows the accessors rather than raw
     * fields; slotNo is left out of the output.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[uuid:").append(realmGet$uuid())
                .append(", title:").append(realmGet$title())
                .append(", description:").append(realmGet$description())
                .append(", thumbnail:").append(realmGet$thumbnail())
                .append(", zip_file:").append(realmGet$zipFile())
                .append(", num_stickers:").append(realmGet$numStickers())
                .append(", num_effects:").append(realmGet$numEffects())
                .append(", num_bgms:").append(realmGet$numBgms())
                .append(", num_filters:").append(realmGet$numFilters())
                .append(", num_masks:").append(realmGet$numMasks())
                .append(", has_trigger:").append(realmGet$hasTrigger())
                .append(", status:").append(realmGet$status())
                .append(", updated_at:").append(realmGet$updatedAt())
                .append(", downloadStatus:").append(realmGet$downloadStatus())
                .append("isFavorite:").append(realmGet$isFavorite())
                .append(", ]");
        return builder.toString();
    }

    /**
     * These are the accessors required by com_alraro_lollicam_models_ItemModelRealmProxyInterface.
     * uuid has a getter but no setter here, so it is assigned only through the public field or
     * Gson.
     */
    @Override
    public String realmGet$uuid() {
        return uuid;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public void realmSet$thumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String realmGet$thumbnail() {
        return thumbnail;
    }

    @Override
    public void realmSet$zipFile(String zipFile) {
        this.zipFile = zipFile;
    }

    @Override
    public String realmGet$zipFile() {
        return zipFile;
    }

    /**
     * The numeric setters store the int unchanged with no range check, so a negative or zero count
     * passes straight through.
     */
    @Override
    public int realmGet$numStickers() {
        return numStickers;
    }

    @Override
    public void realmSet$numStickers(int numStickers) {
        this.numStickers = numStickers;
    }

    @Override
    public int realmGet$numEffects() {
        return numEffects;
    }

    @Override
    public void realmSet$numEffects(int numEffects) {
        this.numEffects = numEffects;
    }

    @Override
    public int realmGet$numBgms() {
        return numBgms;
    }

    @Override
    public void realmSet$numBgms(int numBgms) {
        this.numBgms = numBgms;
    }

    @Override
    public int realmGet$numFilters() {
        return numFilters;
    }

    @Override
    public void realmSet$numFilters(int numFilters) {
        this.numFilters = numFilters;
    }

    @Override
    public int realmGet$numMasks() {
        return numMasks;
    }

    @Override
    public void realmSet$numMasks(int numMasks) {
        this.numMasks = numMasks;
    }

    /**
     * The boolean accessors return the raw field; an absent has_trigger key in the JSON leaves
     * false.
     */
    @Override
    public boolean realmGet$hasTrigger() {
        return hasTrigger;
    }

    @Override
    public void realmSet$hasTrigger(boolean hasTrigger) {
        this.hasTrigger = hasTrigger;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public long realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public void realmSet$updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * downloadStatus is a free-form String here; the setter accepts null or any text without
     * validation.
     */
    @Override
    public String realmGet$downloadStatus() {
        return downloadStatus;
    }

    @Override
    public void realmSet$downloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public boolean realmGet$isFavorite() {
        return isFavorite;
    }

    @Override
    public void realmSet$isFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    @Override
    public int realmGet$slotNo() {
        return slotNo;
    }

    /**
     * slotNo is stored as given; nothing in this class checks it against other items' slots.
     */
    @Override
    public void realmSet$slotNo(int slotNo) {
        this.slotNo = slotNo;
    }
}
