package com.alraro.lollicam.store;

import android.content.Context;
import android.text.TextUtils;

import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.JsonUtils;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's own items (doodle and text stickers, ids "ID_..."), most recently saved or used
 * first: the default category. Kept as a JSON list in my_items.json in the app's files folder.
 */
public class ItemStore {
    private static final String TAG = "ItemStore";
    private static ItemStore instance;

    private final File file;
    private final List<StickerInfo> items;

    private ItemStore(Context context) {
        file = new File(context.getFilesDir(), "my_items.json");
        List<StickerInfo> loaded = null;
        try {
            loaded = JsonUtils.fromJsonList(FileUtils.readFromFile(file), StickerInfo.class);
        } catch (RuntimeException e) {
            SLLog.e(TAG, "items not readable: " + e);
        }
        items = loaded != null ? loaded : new ArrayList<StickerInfo>();
    }

    public static synchronized ItemStore getInstance(Context context) {
        if (instance == null) {
            instance = new ItemStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Stores the item first in the list, replacing one with the same id. True when written. */
    public synchronized boolean saveItem(StickerInfo item) {
        int index = indexOf(item.id);
        if (index >= 0) {
            items.remove(index);
        }
        items.add(0, item);
        return save();
    }

    /**
     * Marks a stored item as just used: it moves to the front with updatedAt now. True when the
     * order changed; false for an item not stored here or already first.
     */
    public synchronized boolean updateItem(StickerInfo item) {
        int index = item != null ? indexOf(item.id) : -1;
        if (index <= 0) {
            return false;
        }
        StickerInfo stored = items.remove(index);
        stored.updatedAt = System.currentTimeMillis();
        items.add(0, stored);
        return save();
    }

    /** Removes the item with this id. True when it was stored. */
    public synchronized boolean removeItem(String id) {
        int index = indexOf(id);
        if (index < 0) {
            return false;
        }
        items.remove(index);
        save();
        return true;
    }

    /** A copy of the items, most recent first. */
    public synchronized List<StickerInfo> getItems() {
        return new ArrayList<>(items);
    }

    private int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).id, id)) {
                return i;
            }
        }
        return -1;
    }

    private boolean save() {
        boolean saved = FileUtils.writeToFile(JsonUtils.toJson(items), file);
        if (!saved) {
            SLLog.e(TAG, "items not saved");
        }
        return saved;
    }
}
