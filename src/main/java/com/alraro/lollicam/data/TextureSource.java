package com.alraro.lollicam.data;

import com.google.gson.annotations.SerializedName;

/**
 * Pairs a texture name with a directory, serialized as "texture" and "directory"; DoodlingPreset
 * leaves texture null.
 */
public class TextureSource {

    @SerializedName("texture")
    private String texture;

    @SerializedName("directory")
    private String directory;

    public TextureSource(String texture, String directory) {
        this.texture = texture;
        this.directory = directory;
    }
}
