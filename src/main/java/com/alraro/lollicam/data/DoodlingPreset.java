/*
 * Builds a one-item preset around a single doodle file, as either a sticker or an effect.
 * createPreset sets the title and default state, then puts one EffectItem in exactly one of the
 * stickers or effects lists; the other list stays null.
 */
package com.alraro.lollicam.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class DoodlingPreset {

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("title")
    private String title;

    @SerializedName("default_state")
    private StickerEffects defaultState;

    @SerializedName("stickers")
    private List<EffectItem> stickers;

    @SerializedName("effects")
    private List<EffectItem> effects;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDefaultState(StickerEffects defaultState) {
        this.defaultState = defaultState;
    }

    public void setStickers(List<EffectItem> stickers) {
        this.stickers = stickers;
    }

    public void setEffects(List<EffectItem> effects) {
        this.effects = effects;
    }

    /**
     * rateHeight and rateWidth arrive in that order but reach SpriteOptions as rateWidth,
     * rateHeight; width and height only reach the effect's options.
     */
    public static DoodlingPreset createPreset(boolean isSticker, final String uuid, final String file,
                                              final String tag, float rateHeight, float rateWidth,
                                              int width, int height) {
        
        DoodlingPreset preset = new DoodlingPreset();

        preset.setUuid(uuid);
        preset.setTitle("Doodling_" + uuid);
        preset.setDefaultState(new StickerEffects(Arrays.asList(file), isSticker));
        SpriteOptions options;
        TextureSource files;

        // Sticker: named "Doodling_<uuid>", type "doodling", zero size, zero opacity and no blend.
        // Effect: no name, type "png_sequence", the given width and height, opacity 1.0 and blend
        // "normal". Both use loop -1, and both use the file as the id and as the TextureSource
        // directory.
        if (isSticker) {
            options= new SpriteOptions(
                    0, 0, 0, rateWidth, rateHeight, 0, 0, 0, 0, 0, 0, null);
            files = new TextureSource(null, file);
            preset.setStickers(Arrays.asList(
                    new EffectItem(file, "Doodling_" + uuid, "doodling", -1, options, files)));
        } else {
            options= new SpriteOptions(
                    0, 0, 0, rateWidth, rateHeight, 0, 0, 0, width, height, 1.0f, "normal");
            files = new TextureSource(null, file);
            preset.setEffects(Arrays.asList(new EffectItem(file, null, "png_sequence", -1, options, files)));
        }

        return preset;
    }

}
