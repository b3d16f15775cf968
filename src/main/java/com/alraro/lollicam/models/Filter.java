/*
 * Gson-mapped filter group that Realm stores, shaped exactly like Category: title, bundle flag,
 * update time, description, status, country strings and a list of ItemModel entries. The
 * realmGet$/realmSet$ pairs meet the Realm proxy interface by touching the public fields. toString
 * reads through those accessors, so a managed proxy's stored values are what get printed.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_alraro_lollicam_models_FilterRealmProxyInterface;

public class Filter extends RealmObject implements com_alraro_lollicam_models_FilterRealmProxyInterface {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("title")
    public String title;

    @SerializedName("is_bundle")
    public boolean isBundle;

    @SerializedName("updated_at")
    public long updatedAt;

    @SerializedName("description")
    public String description;

    @SerializedName("status")
    public String status;

    @SerializedName("countries")
    public RealmList<String> countries;

    @SerializedName("items")
    public RealmList<ItemModel> items;

    /**
     * items prints as its size, or -1 when null. countries prints as the whole list.
     */
    @Override
    public String toString() {
        return "["
                + "uuid:" + realmGet$uuid()
                + ", title:" + realmGet$title()
                + ", is_bundle:" + realmGet$isBundle()
                + ", updated_at: " + realmGet$updatedAt()
                + ", description: " + realmGet$description()
                + ", status: " + realmGet$status()
                + ", countries: " + realmGet$countries()
                + ", items:" + ((realmGet$items() != null) ? realmGet$items().size() : -1)
                + "]";
    }

    /**
     * Each accessor required by the proxy interface is a plain read or write of the field with the
     * same name. A renamed field needs its accessors renamed with it.
     */
    @Override
    public String realmGet$uuid() {
        return uuid;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public boolean realmGet$isBundle() {
        return isBundle;
    }

    @Override
    public void realmSet$isBundle(boolean isBundle) {
        this.isBundle = isBundle;
    }

    @Override
    public long realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public void realmSet$updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    /**
     * Both list getters return the live RealmList rather than a copy.
     */
    @Override
    public RealmList realmGet$countries() {
        return countries;
    }

    @Override
    public void realmSet$countries(RealmList countries) {
        this.countries = countries;
    }

    @Override
    public RealmList realmGet$items() {
        return items;
    }
}
