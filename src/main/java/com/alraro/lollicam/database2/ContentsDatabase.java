package com.alraro.lollicam.database2;

import android.content.Context;
import android.text.TextUtils;

import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ApiInfo;
import com.alraro.lollicam.models.Category;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.Filter;
import com.alraro.lollicam.models.ItemModel;
import com.alraro.lollicam.models.KeyCategory;
import com.alraro.lollicam.utils.JsonUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The content catalogue: the categories and filters the server sent, each item with its local
 * download status ("need_download", "downloading", "normal", "failed") and favourite flag, and the
 * filters the user has in use. Kept in one JSON file (contents.json in the app's files folder),
 * rewritten on every change; init loads it.
 */
public class ContentsDatabase {
    private static final String TAG = "ContentsDatabase";
    private static final String FILE_NAME = "contents.json";

    private static final ContentsDatabase instance = new ContentsDatabase();

    private File file;
    private Store store = new Store();

    /** What the file holds. */
    private static class Store {
        @SerializedName("categories")
        List<Category> categories = new ArrayList<>();
        @SerializedName("filters")
        List<Filter> filters = new ArrayList<>();
        /** Ids of the filters in use, in the order they were turned on. */
        @SerializedName("enabled_filters")
        LinkedHashSet<String> enabledFilters = new LinkedHashSet<>();
    }

    private ContentsDatabase() {
    }

    public static ContentsDatabase getInstance() {
        return instance;
    }

    /** Loads the stored catalogue; an absent or unreadable file gives an empty one. */
    public synchronized void init(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        store = new Store();
        try {
            Store loaded = JsonUtils.fromJson(FileUtils.readFromFile(file), Store.class);
            if (loaded != null) {
                store = loaded;
            }
        } catch (RuntimeException e) {
            SLLog.e(TAG, "contents not readable: " + e);
        }
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "init: categories=" + store.categories.size() + ", filters=" + store.filters.size());
        }
    }

    /**
     * Replaces the catalogue with the server's. An item already known keeps its download status
     * and favourite flag; a new item needs downloading.
     */
    public synchronized void saveCategories(ApiInfo info) {
        List<ItemModel> known = allItems();
        store.categories = info.categories != null ? new ArrayList<Category>(info.categories) : new ArrayList<Category>();
        store.filters = info.filters != null ? new ArrayList<Filter>(info.filters) : new ArrayList<Filter>();
        for (ItemModel item : allItems()) {
            ItemModel old = find(known, item.uuid);
            item.downloadStatus = old != null && old.downloadStatus != null ? old.downloadStatus : "need_download";
            item.isFavorite = old != null && old.isFavorite;
        }
        save();
    }

    /**
     * The sticker categories in server order; outside test mode without those whose status is
     * "test".
     */
    public synchronized List<ItemData> getCategories(boolean testMode) {
        List<ItemData> result = new ArrayList<>();
        for (Category category : store.categories) {
            if (testMode || !TextUtils.equals(category.status, "test")) {
                result.add(new ItemData(category));
            }
        }
        return result;
    }

    /** The category whose uuid or title is key, or null. */
    public synchronized ItemData getCategory(String key) {
        for (Category category : store.categories) {
            if (TextUtils.equals(category.uuid, key) || TextUtils.equals(category.title, key)) {
                return new ItemData(category);
            }
        }
        return null;
    }

    /**
     * The category whose uuid or title is key as a KeyCategory (id, title and its items' ids and
     * titles), or null.
     */
    public synchronized KeyCategory getKeyCategory(String key) {
        for (Category category : store.categories) {
            if (TextUtils.equals(category.uuid, key) || TextUtils.equals(category.title, key)) {
                KeyCategory keyCategory = new KeyCategory();
                keyCategory.setCategoryId(category.uuid);
                keyCategory.setTitle(category.title);
                List<ContentItem> items = new ArrayList<>();
                if (category.items != null) {
                    for (ItemModel model : category.items) {
                        ContentItem item = new ContentItem();
                        item.setId(model.uuid);
                        item.setTitle(model.title);
                        items.add(item);
                    }
                }
                keyCategory.setItems(items);
                return keyCategory;
            }
        }
        return null;
    }

    /** The filters not in use, in server order (a new list). */
    public synchronized List<StickerInfo> getAvailableFilters() {
        List<StickerInfo> result = new ArrayList<>();
        for (ItemModel item : filterItems()) {
            if (!store.enabledFilters.contains(item.uuid)) {
                result.add(new StickerInfo(item));
            }
        }
        return result;
    }

    /** The filters in use, in the order they were turned on (a new list). */
    public synchronized List<StickerInfo> getEnabledFilters() {
        List<StickerInfo> result = new ArrayList<>();
        List<ItemModel> filters = filterItems();
        for (String id : store.enabledFilters) {
            ItemModel item = find(filters, id);
            if (item != null) {
                result.add(new StickerInfo(item));
            }
        }
        return result;
    }

    public synchronized void setFilterEnabled(String id, boolean enabled) {
        if (enabled ? store.enabledFilters.add(id) : store.enabledFilters.remove(id)) {
            save();
        }
    }

    public synchronized void setFavorite(String id, boolean favorite) {
        ItemModel item = find(allItems(), id);
        if (item != null) {
            item.isFavorite = favorite;
            save();
        }
    }

    /** Whether the item (sticker or filter) with this id is marked as a favourite. */
    public synchronized boolean isFavorite(String id) {
        ItemModel item = find(allItems(), id);
        return item != null && item.isFavorite;
    }

    /** Sets the download status of the item (sticker or filter) with this id. */
    public synchronized void updateDownloadStatus(String id, String status) {
        ItemModel item = find(allItems(), id);
        if (item != null) {
            item.downloadStatus = status;
            save();
        }
    }

    private List<ItemModel> filterItems() {
        List<ItemModel> items = new ArrayList<>();
        for (Filter filter : store.filters) {
            if (filter.items != null) {
                items.addAll(filter.items);
            }
        }
        return items;
    }

    private List<ItemModel> allItems() {
        List<ItemModel> items = new ArrayList<>();
        for (Category category : store.categories) {
            if (category.items != null) {
                items.addAll(category.items);
            }
        }
        items.addAll(filterItems());
        return items;
    }

    private static ItemModel find(List<ItemModel> items, String id) {
        for (ItemModel item : items) {
            if (TextUtils.equals(item.uuid, id)) {
                return item;
            }
        }
        return null;
    }

    private void save() {
        if (file == null) {
            SLLog.e(TAG, "init has not run; not saved");
            return;
        }
        if (!FileUtils.writeToFile(JsonUtils.toJson(store), file)) {
            SLLog.e(TAG, "contents not saved");
        }
    }
}
