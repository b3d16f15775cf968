/*
 * Gson data holder for a message link: type code, link, message id and market URL, with no
 * behaviour.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

public class MessageLink {
    @SerializedName("link_type")
    public int linkType;

    @SerializedName("link")
    public String link;

    @SerializedName("msg_id")
    public String msgId;

    @SerializedName("market_url")
    public String marketUrl;
}
