/*
 * Gson-filled version record with a version string, message, URL and a UI_LOCK flag, exposed only
 * through getters; toString prints all four.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("version")
    private String version;

    @SerializedName("message")
    private String message;

    @SerializedName("url")
    private String url;

    /**
     * The JSON key UI_LOCK maps to a primitive boolean, so a missing key leaves false.
     */
    @SerializedName("UI_LOCK")
    private boolean uiLock;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[version: ").append(version)
                .append(", message: ").append(message)
                .append(", url: ").append(url)
                .append(", UI_LOCK: ").append(uiLock)
                .append("]");
        return builder.toString();
    }

    /**
     * version is kept as the raw string; this class does no comparison against any other version.
     */
    public String getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUiLock() {
        return uiLock;
    }
}
