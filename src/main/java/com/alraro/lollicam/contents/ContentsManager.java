package com.alraro.lollicam.contents;

import android.content.Context;

import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.store.ItemStore;
import com.alraro.lollicam.utils.FileUtils;

/**
 * Removes the user's own items (doodle and text stickers) with their files.
 */
public class ContentsManager {
    private static ContentsManager instance;

    private final Context context;

    private ContentsManager(Context context) {
        this.context = context;
    }

    public static synchronized ContentsManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentsManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Takes the item out of the item store and deletes its folder (doodling folder + id) and its
     * thumbnail. True when the item was stored.
     */
    public boolean deleteItem(StickerInfo info) {
        if (!ItemStore.getInstance(context).removeItem(info.id)) {
            return false;
        }
        FileUtils.deleteDirectory(FileUtils.getDoodlingDir() + info.id, true);
        if (info.thumbnail != null) {
            FileUtils.deleteFile(info.thumbnail);
        }
        return true;
    }
}
