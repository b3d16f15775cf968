/*
 * Downloads content items one at a time and extracts them into per-item folders. enqueue adds an
 * ItemSlot to a shared queue and, when idle, starts an AsyncTask on the serial executor. Its
 * background step fetches the archive, saves it, unzips it with a per-item password, deletes the
 * archive and records "normal" or "failed". Back on the main thread, finish drops the item, tells
 * the listener and starts the new head, or clears downloading when the queue is empty.
 */
package com.alraro.lollicam.models.content;

import android.content.Context;
import android.os.AsyncTask;

import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ItemFile;
import com.alraro.lollicam.network.NetworkException;
import com.alraro.lollicam.network.request.ItemFileRequest;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.PasswordUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

public class ContentsDownloader {
    private final String TAG = "ContentsDownloader";
    /**
     * True from startDownload until startNext finds the queue empty; enqueue starts a task only
     * while it is false.
     */
    private boolean downloading = false;

    /**
     * The item being downloaded stays at index 0 until finish removes it, so contains also catches
     * an item that is mid-download.
     */
    private final List<ItemSlot> queue = new ArrayList<ItemSlot>();

    private final DownloadListener listener;
    private String password;

    private final Context context;
    private final String downloadDir;

    /**
     * Only one of buffer or directBuffer is allocated, chosen by AppConfig.useNio at construction,
     * and that one is reused for every extracted entry of every item.
     */
    private final int bufferSize = 4096;
    private byte[] buffer;
    private ByteBuffer directBuffer;

    public ContentsDownloader(Context context, DownloadListener listener) {
        if (SLConfig.isDebug()) {
            SLLog.i(TAG, "created");
        }
        
        this.context = context;
        this.listener = listener;

        this.downloadDir = FileUtils.getContentsDir();

        if (AppConfig.useNio()) {
            this.directBuffer = ByteBuffer.allocateDirect(bufferSize);
        } else {
            this.buffer = new byte[bufferSize];
        }
    }

    public interface DownloadListener {

        void onDownloadFinished(ItemSlot slot, boolean result);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so finish and
     * the listener callback happen on the main thread.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private final ItemSlot item;
        private final Context context;

        public DownloadTask(Context context, ItemSlot item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadItem(context, item);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onSuccess(item);
            } else {
                onFailed(item);
            }
        }
    }

    /**
     * Returns false for an item already queued or running (compared with equals), so duplicates
     * are dropped. The state label is set before the download starts, so callers see it at once. A
     * task starts here only when idle; otherwise startNext picks the item up later. It may be called
     * off the main thread (the geofence load): finish holds the same lock.
     */
    public synchronized boolean enqueue(ItemSlot item) {
        synchronized (queue) {
            if (queue.contains(item)) {
                return false;
            }
            queue.add(item);
        }
        item.getInfo().locale = "downloading";
        if (!downloading) {
            startDownload(item);
        }
        return true;
    }

    private void startNext() {
        if (queue.isEmpty()) {
            downloading = false;
        } else {
            ItemSlot item = queue.get(0);
            startDownload(item);
        }
    }

    private void startDownload(ItemSlot item) {
        if (SLConfig.isDebug()) {
            SLLog.i(TAG, "start download. itemID = " + item.getInfo().id);
        }
        // Set before the task is executed, so an enqueue arriving in between queues its item
        // instead of starting a second task.
        downloading = true;
        executeTask(item);
    }

    private synchronized void finish(ItemSlot item, boolean result) {
        // Removal must come before startNext, or the finished item would still sit at index 0 and
        // be downloaded again. Example: with queue [A, B], A ends, the queue becomes [B], the
        // listener hears about A, then B starts; with [A] the queue empties and downloading turns
        // false.
        queue.remove(item);
        if (listener != null) {
            listener.onDownloadFinished(item, result);
        }
        startNext();
    }

    private void onFailed(ItemSlot item) {
        if (SLConfig.isDebug()) {
            SLLog.e(TAG, "onFailed. itemID = " + item.getInfo().id + " onPostExecute");
        }
        finish(item, false);
    }

    private void onSuccess(ItemSlot item) {
        if (SLConfig.isDebug()) {
            SLLog.i(TAG, "onSuccess itemID = " + item.getInfo().id);
        }
        finish(item, true);
    }

    private void executeTask(ItemSlot item) {
        DownloadTask downloadTask = new DownloadTask(context, item);
        // SERIAL_EXECUTOR runs tasks one after another in submit order, so two downloads started
        // through this path never overlap.
        downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private boolean saveFile(byte[] bytes, String fileName) {
        File baseDir = new File(downloadDir);
        baseDir.mkdirs();
        File file = new File(downloadDir, fileName);
        try {
            // Appending the separator makes the prefix test exact: with downloadDir /c, a fileName
            // of "../x.zip" resolves to /x.zip and returns false, and a sibling folder /cx does
            // not match /c/.
            String downloadRoot = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(downloadRoot)) {
                if (SLConfig.isDebug()) {
                    SLLog.e(TAG, "file name outside download directory: " + fileName);
                }
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        boolean result;
        if (AppConfig.useNio()) {
            result = FileUtils.writeBytesNio(bytes, file);
        } else {
            result = FileUtils.writeBytes(bytes, file);
        }
        return result;
    }

    /**
     * Uses strKey's default-charset bytes as a Blowfish key in CBC mode with a fixed 8-byte IV and
     * no padding, so the bytes returned by b_2.a must form whole 8-byte blocks or doFinal throws;
     * the plaintext is read as UTF-8.
     */
    private static String decrypt (String strVal,String strKey) throws Exception {
        SecretKeySpec skeyspec=new SecretKeySpec(strKey.getBytes(),"Blowfish");
        IvParameterSpec iv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        Cipher cipher=Cipher.getInstance("Blowfish/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,skeyspec,iv);

        byte[] decrypted=cipher.doFinal(com.coremedia.iso.b_2.a(strVal));

        return new String(decrypted,"UTF-8");
    }

    /**
     * Unzip content into the item's directory and delete the zip file afterwards
     *
     * @param itemId  String represent ItemID
     * @param zipFile name of the zip file inside the download directory
     * @return true if unzip successfully, otherwise false
     */
    private boolean unzip(String itemId, String zipFile) {
        String destinationPath = downloadDir + itemId + System.getProperty("file.separator");

        // create base directory
        File itemDirectory = new File(destinationPath);
        if (!itemDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            itemDirectory.mkdirs();
        }

        boolean errors = false;
        ZipInputStream is = null;
        FileOutputStream os = null;

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "------------unzip : " + zipFile);
        }

        String fullPath = downloadDir + "/" + zipFile;
        try {
            ZipFile zfile = new ZipFile(fullPath);
            if(zfile.isEncrypted()) {
                // The base password is derived once from the two constants and cached in the
                // field; only the text before the first "." of the decrypted string is kept.
                if(password == null) {
                    String p1 = "abc119923dc3431cdb1b5e63232107a222215d1c4fbb2768578ed5e875264f22";
                    String p2 = "08158f0a0668369adf1cc09c.TldpadpTmTlzmflt";

                    password = decrypt(p1, p2).split(Pattern.quote("."))[0];
                }
                // The archive password is PasswordUtils.generate applied to the base password with
                // itemId appended, so the item id takes part in every archive's password.
                zfile.setPassword(PasswordUtils.generate(password + itemId));
            }
            String destinationRoot = itemDirectory.getCanonicalPath() + File.separator;
            List fileList = zfile.getFileHeaders();
            for (int i = 0; i < fileList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileList.get(i);

                if (fileHeader == null) {
                    if (SLConfig.isDebug()) {
                        SLLog.w(TAG, "file header is null. Shouldn't be here");
                    }
                    errors = true;
                    continue;
                }

                String outFilePath = destinationPath + fileHeader.getFileName();
                File outFile = new File(outFilePath);
                // skip entries that would be written outside the item directory
                if (!outFile.getCanonicalPath().startsWith(destinationRoot)) {
                    // Example: an entry named "../other/x.png" resolves outside the item folder,
                    // is skipped and makes unzip return false even though the other entries were
                    // still written.
                    errors = true;
                    continue;
                }
                // Directory entries only create their folder; file entries get their parents made
                // below, so "a/b/c.png" creates a/b before writing.
                if (fileHeader.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    outFile.mkdirs();
                    continue;
                }

                File parentDir = outFile.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                is = zfile.getInputStream(fileHeader);
                os = new FileOutputStream(outFile);
                if (AppConfig.useNio()) {
                    FileUtils.copyNio(os, is, directBuffer);
                } else {
                    FileUtils.copy(os, is, buffer);
                }
                // Each entry's streams are closed before the next is opened; the finally block
                // calls closeStreams again on whatever is left in is and os.
                closeStreams(is, os);

                UnzipUtil.applyFileAttributes(fileHeader, outFile);
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "Done unzip: " + fileHeader.getFileName());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "error extracting: " + itemId);
            }
            // Any exception, including one thrown by decrypt or while reading an entry, fails the
            // whole item.
            errors = true;
        } finally {
            try {
                closeStreams(is, os);
                // The archive is deleted whether or not extraction succeeded, so a failed item has
                // to be fetched again.
                FileUtils.deleteFile(fullPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return !errors;
    }

    public boolean download(Context context, StickerInfo sticker) {
        // sticker.id is both the extraction folder name and the text appended to the archive
        // password.
        ItemFileRequest request = ItemFileRequest.create(context, sticker);
        boolean result = false;
        ItemFile file = null;

        try {
            file = request.execute();
            SLLog.d(TAG, "complete " + file);
            // A null file leaves result false; unzip runs only after saveFile has succeeded.
            if (file != null) {
                SLLog.i(TAG, "download start " + sticker.id + " " + file.getFileName());
                result = saveFile(file.getData(), file.getFileName());
                if (SLConfig.isDebug()) {
                    SLLog.i(TAG, "download end " + sticker.id);
                }
                if (result) {
                    result = unzip(sticker.id, file.getFileName());
                }
            }
        } catch (NetworkException e) {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "" + e);
            }
            result = false;
        }

        return result;
    }

    /**
     * Runs on the task's worker thread; each branch sets the in-memory label and the database row
     * to the same value, "normal" or "failed".
     */
    public boolean downloadItem(Context context, ItemSlot item) {
        String itemID = item.getInfo().id;
        boolean result = download(context, item.getInfo());
        if (result) {
            item.getInfo().locale = "normal";
            ContentsDatabase.getInstance().updateDownloadStatus(itemID, "normal");
        } else {
            item.getInfo().locale = "failed";
            ContentsDatabase.getInstance().updateDownloadStatus(itemID, "failed");
        }
        return result;
    }

    /**
     * The null checks let this run from finally before any entry was opened; the output stream is
     * closed first, then the zip input through zip4j's close(true).
     */
    private void closeStreams(ZipInputStream is, OutputStream os) throws IOException {
        if (os != null) {
            os.close();
        }
        if (is != null) {
            is.close(true);
        }
    }
}
