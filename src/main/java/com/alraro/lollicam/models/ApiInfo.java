/*
 * Gson model of the API's top-level response: key, name, description, status and update time, plus
 * categories, filters, a notice and version info. The two lists are RealmList so that Realm can
 * store their Category and Filter elements. ApiInfo itself does not extend RealmObject.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;

public class ApiInfo {

    @SerializedName("api_key")
    public String apiKey;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("status")
    public String status;

    @SerializedName("last_updated_at")
    public long lastUpdatedAt;

    @SerializedName("categories")
    public RealmList<Category> categories;

    @SerializedName("filters")
    public RealmList<Filter> filters;

    /** The notice to show at the next launch, if any. */
    @SerializedName("notice")
    public Notice notice;

    /** The newest app version, for the update notice. */
    @SerializedName("version")
    public VersionInfo version;

    /**
     * A null category or filter list prints as -1, so a missing list can be told apart from an
     * empty one, which prints 0.
     */
    @Override
    public String toString() {
        return "["
                + "api_key:" + apiKey
                + ", name:" + name
                + ", description:" + description
                + ", status:" + status
                + ", last_updated_at:" + lastUpdatedAt
                + ", categories:" + ((categories != null) ? categories.size() : -1)
                + ", filters:" + ((filters != null) ? filters.size() : -1)
                + "]";
    }
}
