package com.alraro.lollicam.storage;

import android.content.Context;
import android.text.TextUtils;

import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.utils.JsonUtils;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The watermarks the server offers (from geofences) with their local download status in
 * ContentItem.status ("downloading", "normal", "failed"; null before the first download). Kept as
 * a JSON list in watermarks.json in the app's files folder.
 */
public class WatermarkStorage {
    private static final String TAG = "WatermarkStorage";
    private static WatermarkStorage instance;

    private final File file;
    private final List<ContentItem> watermarks;

    private WatermarkStorage(Context context) {
        file = new File(context.getFilesDir(), "watermarks.json");
        List<ContentItem> loaded = null;
        try {
            loaded = JsonUtils.fromJsonList(FileUtils.readFromFile(file), ContentItem.class);
        } catch (RuntimeException e) {
            SLLog.e(TAG, "watermarks not readable: " + e);
        }
        watermarks = loaded != null ? loaded : new ArrayList<ContentItem>();
    }

    public static synchronized WatermarkStorage getInstance(Context context) {
        if (instance == null) {
            instance = new WatermarkStorage(context.getApplicationContext());
        }
        return instance;
    }

    /** A copy of the stored watermarks; empty, never null, when there are none. */
    public synchronized List<ContentItem> getWatermarks() {
        return new ArrayList<>(watermarks);
    }

    /**
     * Adds the watermarks, replacing stored ones with the same id. A replaced one keeps its local
     * download status.
     */
    public synchronized void saveWatermarks(List<ContentItem> items) {
        for (ContentItem item : items) {
            int index = indexOf(item.getId());
            if (index >= 0) {
                item.setStatus(watermarks.get(index).getStatus());
                watermarks.set(index, item);
            } else {
                watermarks.add(item);
            }
        }
        save();
    }

    public synchronized void updateStatus(String id, String status) {
        int index = indexOf(id);
        if (index >= 0) {
            watermarks.get(index).setStatus(status);
            save();
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < watermarks.size(); i++) {
            if (TextUtils.equals(watermarks.get(i).getId(), id)) {
                return i;
            }
        }
        return -1;
    }

    private void save() {
        if (!FileUtils.writeToFile(JsonUtils.toJson(watermarks), file)) {
            SLLog.e(TAG, "watermarks not saved");
        }
    }
}
