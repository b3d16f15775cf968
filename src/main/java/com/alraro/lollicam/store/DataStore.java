package com.alraro.lollicam.store;

import com.alraro.lollicam.utils.FileUtils;

import java.io.File;

/**
 * What content is on the device.
 */
public class DataStore {

    /** True when the content's folder (contents folder + name) holds files. */
    public boolean isContentAvailable(String name) {
        if (name == null) {
            return false;
        }
        String[] files = new File(FileUtils.getContentsDir() + name).list();
        return files != null && files.length > 0;
    }
}
