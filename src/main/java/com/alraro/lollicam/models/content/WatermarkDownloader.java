/*
 * Downloads one watermark synchronously: marks it "downloading" in storage and on the item, runs a
 * blocking WatermarkFileRequest, writes the bytes into the watermark folder, then records "normal"
 * or "failed" in both places. Call it off the main thread, since the request waits on the network.
 */
package com.alraro.lollicam.models.content;

import android.content.Context;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.ItemFile;
import com.alraro.lollicam.network.NetworkException;
import com.alraro.lollicam.network.request.WatermarkFileRequest;
import com.alraro.lollicam.storage.WatermarkStorage;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;

/**
 * Downloads watermark files into the watermark folder, on the calling thread, and records the
 * outcome in WatermarkStorage ("normal" or "failed").
 */
public class WatermarkDownloader {
    private static final String TAG = "WatermarkDownloader";

    private final Context context;

    public WatermarkDownloader(Context context) {
        this.context = context;
    }

    /** Fetches the watermark's file (zip_url) as watermark folder + the name from its URL. */
    public boolean download(ContentItem watermark) {
        WatermarkStorage storage = WatermarkStorage.getInstance(context);
        // Storage and the item object both get each status, so code reading either sees the
        // download in progress.
        storage.updateStatus(watermark.getId(), "downloading");
        watermark.setStatus("downloading");

        boolean result = false;
        try {
            ItemFile file = new WatermarkFileRequest(context, watermark.getZipUrl()).execute();
            // A null file or one without a name counts as a failure and nothing is written.
            if (file != null && file.getFileName() != null) {
                result = FileUtils.writeBytes(file.getData(),
                        new File(FileUtils.getWatermarkDir(context), file.getFileName()));
            }
        } catch (NetworkException e) {
            // Network errors are only logged, in debug builds, and end as "failed"; callers learn
            // of them only through the false return.
            if (SLConfig.isDebug()) SLLog.e(TAG, "" + e);
        }

        // A failed write also leaves result false and records "failed".
        String status = result ? "normal" : "failed";
        storage.updateStatus(watermark.getId(), status);
        watermark.setStatus(status);
        return result;
    }
}
