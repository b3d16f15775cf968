/*
 * Gson model of the floating-button configuration: a version number, a list of button groups and a
 * list of the buttons themselves.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FloatingButtonConfig {

    @SerializedName("version")
    public int version;

    @SerializedName("items")
    public List<FloatingButtonGroup> items;

    @SerializedName("floatingButtons")
    public List<FloatingButton> floatingButtons;
}
