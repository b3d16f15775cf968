package com.alraro.lollicam.category;

import android.content.Context;

import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.store.ItemStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The default category, first in the sticker slot: the user's own items from ItemStore.
 */
public class DefaultCategory {
    public static final String DEFAULT_CATEGORY_ID = "default";

    private static DefaultCategory instance;

    private final Context context;

    private DefaultCategory(Context context) {
        this.context = context;
    }

    public static synchronized DefaultCategory getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultCategory(context.getApplicationContext());
        }
        return instance;
    }

    /** A new ItemData of the stored items, most recent first, positions following the list. */
    public ItemData getDefaultCategory() {
        ItemData category = new ItemData();
        category.uuid = DEFAULT_CATEGORY_ID;
        category.title = "History";
        category.tags = new ArrayList<>();
        List<StickerInfo> items = ItemStore.getInstance(context).getItems();
        for (int i = 0; i < items.size(); i++) {
            items.get(i).position = i;
        }
        category.items = items;
        return category;
    }
}
