package com.alraro.lollicam.data;

import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.ItemModel;

import java.util.List;

/**
 * Mutable copy of one ItemModel entry, or of a geofence's ContentItem.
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
     * Copies the model's id, title, thumbnail, zip file (group), update time, download status
     * (locale) and slot number; keywords stays null. selected always starts false,
     * and ItemData may overwrite position.
     */
    public StickerInfo(ItemModel model) {

        // ItemModel carries no type, sprite layout, tracking, loop, sticky, blend or premium
        // values: those keep their defaults.
        id = model.realmGet$uuid();
        name = model.realmGet$title();
        thumbnail = model.realmGet$thumbnail();
        group = model.realmGet$zipFile();
        updatedAt = model.realmGet$updatedAt();
        locale = model.realmGet$downloadStatus();
        position = model.realmGet$slotNo();
    }

    /** A geofence's item: its id, title, thumbnail and zip file (group). */
    public StickerInfo(ContentItem item) {
        id = item.getId();
        name = item.getTitle();
        thumbnail = item.getThumbnailUrl();
        group = item.getZipUrl();
    }
}
