/*
 * Gson model of one floating button: its image URL and text, its link settings (link type, link,
 * message id, market URL) and whether it shows at app start.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

public class FloatingButton {

    @SerializedName("id")
    public String id;
    @SerializedName("btn_image_url")
    public String btnImageUrl;
    @SerializedName("text")
    public String text;
    @SerializedName("link_type")
    public String linkType;
    @SerializedName("link")
    public String link;
    @SerializedName("msg_id")
    public String msgId;
    @SerializedName("market_url")
    public String marketUrl;
    @SerializedName("show_app_start")
    public boolean showAppStart;
}
