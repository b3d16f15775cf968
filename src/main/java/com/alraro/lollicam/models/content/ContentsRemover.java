package com.alraro.lollicam.models.content;

import android.content.Context;

import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Removes downloaded content on one background thread and marks it for download again.
 */
public class ContentsRemover {

    public interface RemoveCallback {
        void onRemoved(int removedCount, int index, String thumbnail);
    }

    private final Context context;
    private final ThreadPoolExecutor executor;
    private RemoveCallback listener = null;

    private int pendingCount = 0;

    public ContentsRemover(Context context) {
        this.context = context;
        // A single thread with an unbounded queue runs removals one at a time, in enqueue order.
        // The core thread does not time out, so the 60 s keep-alive has no effect.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new RemoverThreadFactory());
    }

    public void setListener(RemoveCallback listener) {
        this.listener = listener;
    }

    public void enqueueRemoval(final int index, final StickerInfo item) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                pendingCount++;
                // The status changes before the files go, so the item already reads as not
                // downloaded while deletion runs.
                ContentsDatabase.getInstance().updateDownloadStatus(item.id, "need_download");
                deleteFiles(item);

                // The callback fires only when no other removal is waiting, so a burst reports
                // once, with the number it removed. It runs on the remover thread.
                if (listener != null && executor.getQueue().size() == 0) {
                    listener.onRemoved(pendingCount, index, item.thumbnail);
                    pendingCount = 0;
                }
            }
        });
    }

    /**
     * Returns true whether or not the folder exists. The shell has finished deleting on return.
     */
    private boolean deleteFiles(final StickerInfo item) {
        boolean result = false;
        String path;
        String command;

        try {
            path = FileUtils.getContentsDir() + item.id;
            File dir = new File(path);
            if (dir.exists()) {
                // the path is handed to the shell as an argument, never as script text
                command = "cd \"$1\" && rm -rf *";
                Runtime.getRuntime().exec(new String[]{"sh", "-c", command, "sh", path}).waitFor();
            }
            result = true;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private class RemoverThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "ContentsRemover");
        }
    }
}
