/*
 * Gson-mapped sprite and layout settings for one effect item: sheet layout (column, row, total),
 * size rates and offsets, a tracking limit, pixel size, opacity and blend mode, each set once by
 * the constructor.
 */
package com.alraro.lollicam.data;

import com.google.gson.annotations.SerializedName;

public class SpriteOptions {

    @SerializedName("column")
    private int column;

    @SerializedName("row")
    private int row;

    @SerializedName("total")
    private int total;

    /**
     * rate_w and rate_h carry the rates that DoodlingPreset receives; the offsets stay 0 there.
     */
    @SerializedName("rate_w")
    private float rateWidth;

    @SerializedName("rate_h")
    private float rateHeight;

    @SerializedName("offset_w")
    private float offsetWidth;

    @SerializedName("offset_h")
    private float offsetHeight;

    @SerializedName("max_tracking_count")
    private int maxTrackingCount;

    /**
     * w and h are 0 for doodle stickers and the given size for doodle effects.
     */
    @SerializedName("w")
    private int width;

    @SerializedName("h")
    private int height;

    /**
     * DoodlingPreset passes 0 with a null blend for stickers, and 1.0 with "normal" for effects.
     */
    @SerializedName("opacity")
    private float opacity;

    @SerializedName("blend")
    private String blend;

    /**
     * Twelve positional arguments, several of the same type. rateWidth comes before rateHeight,
     * the reverse of DoodlingPreset's rateHeight, rateWidth parameters.
     */
    public SpriteOptions(int column, int row, int total,
                         float rateWidth, float rateHeight,
                         float offsetWidth, float offsetHeight, int maxTrackingCount,
                         int width, int height, float opacity, String blend) {

        this.column = column;
        this.row = row;
        this.total = total;

        this.rateWidth = rateWidth;
        this.rateHeight = rateHeight;

        this.offsetWidth = offsetWidth;
        this.offsetHeight = offsetHeight;

        this.maxTrackingCount = maxTrackingCount;

        this.width = width;
        this.height = height;

        this.opacity = opacity;
        this.blend = blend;
    }
}
