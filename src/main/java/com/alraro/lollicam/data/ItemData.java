package com.alraro.lollicam.data;

import com.alraro.lollicam.models.Category;
import com.alraro.lollicam.models.ItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain-field copy of a Category. The Category constructor leaves primaryItems and secondaryItems
 * unset.
 */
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
        uuid = categoryModel.getUuid();
        title = categoryModel.getTitle();
        favorite = categoryModel.isFavorite();
        timestamp = categoryModel.getTimestamp();
        thumbnail = categoryModel.getThumbnail();
        category = categoryModel.getCategory();

        tags = new ArrayList<String>();
        for (String tag : categoryModel.getTags()) {
            tags.add(tag);
        }

        items = new ArrayList<StickerInfo>();
        for (int i = 0; i < categoryModel.getItems().size(); i++) {
            ItemModel item = categoryModel.getItems().get(i);
            StickerInfo info = new StickerInfo(item);
            // position is overwritten with the list index, so positions follow list order even
            // when the model holds a different value.
            if (info.position != i) {
                info.position = i;  // keep position in sync with the list index
            }
            items.add(info);
        }
    }

    public ItemData() {

    }
}
