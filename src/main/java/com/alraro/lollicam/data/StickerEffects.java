/*
 * Default-state lists of sticker and effect names for a preset.
 */
package com.alraro.lollicam.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StickerEffects {

    @SerializedName("stickers")
    private List<String> stickers;

    @SerializedName("effects")
    private List<String> effects;

    public StickerEffects() {}

    /**
     * Exactly one list is set from the flag; the other stays null.
     */
    public StickerEffects(List<String> list, boolean isSticker) {
        if (isSticker) {
            stickers = list;
        } else {
            effects = list;
        }
    }
}
