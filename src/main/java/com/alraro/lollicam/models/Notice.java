/*
 * Gson-filled notice read only through getters: an id, an until value, a type, message text, a URL
 * and labels for two buttons, plus a text flag turned into a boolean by isBomb.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

public class Notice {

    @SerializedName("id")
    private String id;

    @SerializedName("until")
    private long until;

    @SerializedName("type")
    private String type;

    @SerializedName("message")
    private String message;

    @SerializedName("url")
    private String url;

    @SerializedName("ok_button")
    private String okButton;

    @SerializedName("no_button")
    private String noButton;

    @SerializedName("isBomb")
    private String bomb;

    /**
     * okButton and noButton are not printed, and bomb appears as its raw string rather than the
     * isBomb result.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[id: ").append(id)
                .append(", until: ").append(until)
                .append(", type: ").append(type)
                .append(", message: ").append(message)
                .append(", url: ").append(url)
                .append(", isBomb: ").append(bomb)
                .append("]");
        return builder.toString();
    }

    public String getId() {
        return id;
    }

    public long getUntil() {
        return until;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getOkButton() {
        return okButton;
    }

    public String getNoButton() {
        return noButton;
    }

    /**
     * The isBomb key holds text, not a boolean: only the exact, case-sensitive "YES" gives true,
     * so null, "yes" or "NO" all give false.
     */
    public boolean isBomb() {
        return bomb != null && bomb.equals("YES");
    }
}
