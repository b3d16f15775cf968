/*
 * Gson model of a button group: its id and the list of strings read from relative_floating_btn.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FloatingButtonGroup {

    @SerializedName("id")
    public String id;

    @SerializedName("relative_floating_btn")
    public List<String> relativeFloatingButtons;
}
