package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.ai;
import io.realm.am;

/**
 * toString reads through the accessors rather than the fields, so it prints whatever they return.
 * items shows only its size, or -1 when null.
 */
public class Category extends am implements io.realm.e {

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
    public ai<String> countries;

    @SerializedName("items")
    public ai<ItemModel> items;

    @Override
    public String toString() {
        return "["
                + "uuid:" + a()
                + ", title:" + b()
                + ", is_bundle:" + c()
                + ", updated_at: " + d()
                + ", description: " + e()
                + ", status: " + f()
                + ", countries: " + g()
                + ", items:" + ((h() != null) ? h().size() : -1)
                + "]";
    }

    @Override
    public String a() {
        return uuid;
    }

    @Override
    public String b() {
        return title;
    }

    /**
     * The a overloads differ only by parameter type: String sets title, boolean sets isBundle,
     * long sets updatedAt and ai sets countries. Changing a parameter type changes which field is
     * written.
     */
    @Override
    public void a(String title) {
        this.title = title;
    }

    @Override
    public boolean c() {
        return isBundle;
    }

    @Override
    public void a(boolean isBundle) {
        this.isBundle = isBundle;
    }

    @Override
    public long d() {
        return updatedAt;
    }

    @Override
    public void a(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String e() {
        return description;
    }

    @Override
    public void b(String description) {
        this.description = description;
    }

    @Override
    public String f() {
        return status;
    }

    @Override
    public void c(String status) {
        this.status = status;
    }

    @Override
    public ai g() {
        return countries;
    }

    @Override
    public void a(ai countries) {
        this.countries = countries;
    }

    @Override
    public ai h() {
        return items;
    }
}
