package com.alraro.lollicam.models;

import java.util.List;

@com.google.firebase.database.h
public class FrontPopupDataModel{
    public List<String> images;
    public String market_url;
    public String link_type;
    public String msgid;
    public String link;

    public long duration;
    public boolean isShow;
}
