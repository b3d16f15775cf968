/*
 * Plain holder of a category's id, title, update time, tags and items, filled from a Category
 * model by copying each ItemModel into a StickerInfo.
 */
package com.alraro.lollicam.data;

import com.alraro.lollicam.models.Category;
import com.alraro.lollicam.models.ItemModel;

import java.util.ArrayList;
import java.util.List;

public class ItemData {
    
    public String uuid;
    public String title;
    public boolean favorite;
    public long timestamp;
    public String thumbnail;
    public List<String> tags;
    public String category;
    public List<StickerInfo> items;
    public List<StickerInfo> primaryItems;
    public List<StickerInfo> secondaryItems;

    public ItemData(Category categoryModel) {
        // Category carries no favourite, thumbnail or category values: those keep their
        // defaults. Its countries are the tags.
        uuid = categoryModel.realmGet$uuid();
        title = categoryModel.realmGet$title();
        timestamp = categoryModel.realmGet$updatedAt();

        tags = new ArrayList<String>();
        for (Object tag : categoryModel.realmGet$countries()) {
            tags.add((String) tag);
        }

        // primaryItems and secondaryItems are not filled here and stay null; items keep the
        // model's list order.
        items = new ArrayList<StickerInfo>();
        for (int i = 0; i < categoryModel.realmGet$items().size(); i++) {
            ItemModel item = (ItemModel) categoryModel.realmGet$items().get(i);
            StickerInfo info = new StickerInfo(item);
            // position always ends equal to the index, e.g. an item whose slotNo is 5 at index 0
            // gets 0.
            if (info.position != i) {
                info.position = i;  // keep position in sync with the list index
            }
            items.add(info);
        }
    }

    /**
     * Leaves every field at its Java default: null, false or 0.
     */
    public ItemData() {

    }
}
