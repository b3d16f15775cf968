/*
 * Firebase Realtime Database model for a popup. @IgnoreExtraProperties lets mapping skip database
 * keys that have no matching field.
 */
package com.alraro.lollicam.models;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

@IgnoreExtraProperties
public class FrontPopupDataModel{
    public List<String> images;
    public String market_url;
    public String link_type;
    public String msgid;
    public String link;

    public long duration;
    public boolean isShow;
}
