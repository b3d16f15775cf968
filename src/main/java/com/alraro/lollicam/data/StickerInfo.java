package com.alraro.lollicam.data;

import com.alraro.lollicam.models.ItemModel;

import java.util.List;

/**
 * Mutable copy of one ItemModel entry.
 */
public class StickerInfo {

    public String id;
    public String name;
    public String type;
    public String thumbnail;

    public String group;
    public int columnCount;
    public int rowCount;
    public int total;
    public int loopCount;

    public int trackingLevel;
    public boolean sticky;
    public String blendMode;

    public long updatedAt;
    public List<String> keywords;
    public String locale;
    public boolean premium;

    public int position;

    public boolean selected = false;

    public StickerInfo() {

    }

    /**
     * Copies every model field except keywords, which stays null. selected always starts false,
     * and ItemData may overwrite position.
     */
    public StickerInfo(ItemModel model) {

        id = model.getId();
        name = model.getName();
        type = model.getType();
        thumbnail = model.getThumbnail();
        group = model.getGroup();
        columnCount = model.getColumnCount();
        rowCount = model.getRowCount();
        total = model.getTotal();
        trackingLevel = model.getTrackingLevel();
        loopCount = model.getLoopCount();
        sticky = model.isSticky();
        blendMode = model.getBlendMode();
        updatedAt = model.getUpdatedAt();
        locale = model.getLocale();
        premium = model.isPremium();
        position = model.getPosition();
    }
}
