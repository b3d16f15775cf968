package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.am;
import io.realm.t;

public class ItemModel extends am implements t {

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

    @SerializedName("updated_at")
    public long updatedAt;

    public String downloadStatus;

    public boolean isFavorite;

    public int slotNo;

    public ItemModel() {
        // Realm proxies need their object context set up on creation
        if (this instanceof io.realm.internal.k) {
            ((io.realm.internal.k) this).i();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Every value is read through the accessors instead of the fields, so the string shows
        // whatever the accessors return.
        builder.append("[uuid:").append(a())
                .append(", title:").append(b())
                .append(", description:").append(c())
                .append(", thumbnail:").append(d())
                .append(", zip_file:").append(e())
                .append(", num_stickers:").append(f())
                .append(", num_effects:").append(g())
                .append(", num_bgms:").append(h())
                .append(", num_filters:").append(h_())
                .append(", num_masks:").append(j())
                .append(", has_trigger:").append(k())
                .append(", status:").append(i_())
                .append(", updated_at:").append(m())
                .append(", downloadStatus:").append(n())
                .append("isFavorite:").append(o())
                .append(", ]");
        return builder.toString();
    }

    /**
     * These are the accessors required by t. uuid has a getter but no setter here, so it is
     * assigned only through the public field or Gson.
     */
    @Override
    public String a() {
        return uuid;
    }

    @Override
    public void a(String title) {
        this.title = title;
    }

    @Override
    public String b() {
        return title;
    }

    @Override
    public void b(String description) {
        this.description = description;
    }

    @Override
    public String c() {
        return description;
    }

    @Override
    public void c(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String d() {
        return thumbnail;
    }

    @Override
    public void d(String zipFile) {
        this.zipFile = zipFile;
    }

    @Override
    public String e() {
        return zipFile;
    }

    @Override
    public int f() {
        return numStickers;
    }

    @Override
    public void a(int numStickers) {
        this.numStickers = numStickers;
    }

    @Override
    public int g() {
        return numEffects;
    }

    @Override
    public void b(int numEffects) {
        this.numEffects = numEffects;
    }

    @Override
    public int h() {
        return numBgms;
    }

    @Override
    public void c(int numBgms) {
        this.numBgms = numBgms;
    }

    @Override
    public int h_() {
        return numFilters;
    }

    @Override
    public void d(int numFilters) {
        this.numFilters = numFilters;
    }

    @Override
    public int j() {
        return numMasks;
    }

    @Override
    public void e(int numMasks) {
        this.numMasks = numMasks;
    }

    @Override
    public boolean k() {
        return hasTrigger;
    }

    @Override
    public void a(boolean hasTrigger) {
        this.hasTrigger = hasTrigger;
    }

    @Override
    public String i_() {
        return status;
    }

    @Override
    public void e(String status) {
        this.status = status;
    }

    @Override
    public long m() {
        return updatedAt;
    }

    @Override
    public void a(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String n() {
        return downloadStatus;
    }

    @Override
    public void f(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public boolean o() {
        return isFavorite;
    }

    @Override
    public void b(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    @Override
    public int p() {
        return slotNo;
    }

    @Override
    public void f(int slotNo) {
        this.slotNo = slotNo;
    }
}
