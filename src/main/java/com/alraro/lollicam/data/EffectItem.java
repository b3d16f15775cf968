/*
 * Holds one sticker or effect entry as Gson maps it: id, name, type, loop count, sprite options
 * and texture source, all set once by the constructor.
 */
package com.alraro.lollicam.data;

import com.google.gson.annotations.SerializedName;

public class EffectItem {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    /**
     * Read and written under the JSON key "loop".
     */
    @SerializedName("loop")
    private int loopCount;

    @SerializedName("options")
    private SpriteOptions options;

    @SerializedName("files")
    private TextureSource files;

    public EffectItem(String id, String name, String type, int loopCount, SpriteOptions options, TextureSource files) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.loopCount = loopCount;
        this.options = options;
        this.files = files;
    }
}
