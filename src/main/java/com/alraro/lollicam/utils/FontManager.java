package com.alraro.lollicam.utils;

import android.content.Context;

import com.alraro.lollicam.debug.SLLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fonts the doodle text can be written in: the font files in getFontDir(), each named by the
 * full name stored in the file (FontNameReader). The app ships them as assets in "fonts/";
 * init copies them there, since a Typeface is made from a file path.
 */
public class FontManager {

    private static final String TAG = "FontManager";
    private static final String ASSET_DIR = "fonts";

    private static FontManager instance;

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /** Ends with a separator. */
    public static String getFontDir() {
        return FileUtils.getRootPath() + File.separator + ASSET_DIR + File.separator;
    }

    /** Copies the font assets that are not in getFontDir() yet. */
    public static void init(Context context) {
        byte[] buffer = new byte[8192];
        try {
            for (String name : context.getAssets().list(ASSET_DIR)) {
                File dest = new File(getFontDir() + name);
                if (!dest.exists()) {
                    FileUtils.copyAsset(context, ASSET_DIR + "/" + name, dest.getPath(), buffer);
                }
            }
        } catch (IOException e) {
            SLLog.e(TAG, "font copy failed " + e);
        }
    }

    /** The fonts in file name order; files whose name cannot be read are left out. */
    public ArrayList<FontItem> getFonts() {
        ArrayList<FontItem> fonts = new ArrayList<>();
        File[] files = new File(getFontDir()).listFiles();
        if (files == null) {
            return fonts;
        }
        Arrays.sort(files);
        FontNameReader reader = new FontNameReader();
        for (File file : files) {
            String name = reader.readFontName(file.getPath());
            if (name != null) {
                fonts.add(new FontItem(name, file.getPath()));
            }
        }
        return fonts;
    }

    public static class FontItem {
        private final String name;
        private final String path;

        public FontItem(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        /** The font file. */
        public String getPath() {
            return path;
        }
    }
}
