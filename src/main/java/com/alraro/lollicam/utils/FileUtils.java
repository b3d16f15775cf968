package com.alraro.lollicam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's folders and file helpers.
 *
 * <p>Folders, all under the app's private files folder (the root) except the save folder:
 * <pre>
 *   root            getRootPath()         context.getFilesDir()
 *   data            getDataPath()         root/.bundles        face-tracker models, bundled images
 *   temp            getTempDir()          root/temp            the captured photo, audio clips
 *   video           getVideoDir()         root/video           recorded segments, merged videos
 *   gif             getGifDir()           root/gif             animated GIFs
 *   contents        getContentsDir()      root/contents/       downloaded items, one folder each
 *   doodling        getDoodlingDir()      root/doodling/       doodle and text stickers
 *   watermark       getWatermarkDir(ctx)  root/watermark/      watermark_1.png ... and downloaded ones
 *   cache           getCacheDirPath(ctx)  context.getCacheDir()
 *   save            getSaveDir()          DCIM/Lollicam        photos and videos the user keeps
 * </pre>
 * Paths that end in a separator say so; the others have none at the end. The folders without a
 * Context parameter need {@link #init(Context)} first (LollicamApplication.onCreate calls it; a method that
 * takes a Context calls it itself).
 */
public final class FileUtils {

    public static final String SAVE_FOLDER_NAME = "Lollicam";

    private static final String WATERMARK_PREFIX = "watermark_";
    private static final String WATERMARK_SUFFIX = ".png";

    private static volatile String rootPath;

    private FileUtils() {
    }

    /** Sets the root to the app's files folder (the same folder for every context of the app). */
    public static void init(Context context) {
        rootPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    private static String root() {
        return rootPath;
    }

    private static String root(Context context) {
        init(context);
        return rootPath;
    }

    // ---- folders

    public static String getRootPath() {
        return root();
    }

    public static String getDataPath() {
        return root() + "/.bundles";
    }

    public static String getTempDir() {
        return root() + "/temp";
    }

    public static String getVideoDir() {
        return root() + "/video";
    }

    public static String getGifDir() {
        return root() + "/gif";
    }

    /** Ends with a separator: an item's folder is getContentsDir() + id. */
    public static String getContentsDir() {
        return root() + "/contents/";
    }

    /** Ends with a separator: a sticker's folder is getDoodlingDir() + id. */
    public static String getDoodlingDir() {
        return root() + "/doodling/";
    }

    /** Ends with a separator: a watermark is getWatermarkDir(context) + file name. */
    public static String getWatermarkDir(Context context) {
        return root(context) + "/watermark/";
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** The public folder of saved photos and videos, DCIM/Lollicam, where galleries find them. */
    public static String getSaveDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), SAVE_FOLDER_NAME)
                .getAbsolutePath();
    }

    /** Creates every folder that has no Context parameter. True when all of them exist. */
    public static boolean ensureDirectories() {
        boolean ok = true;
        for (String dir : new String[]{getDataPath(), getTempDir(), getVideoDir(), getGifDir(), getContentsDir(),
                getDoodlingDir(), getSaveDir()}) {
            ok &= makeDirs(dir);
        }
        return ok;
    }

    // ---- names

    /** Local time to the millisecond, for unique file names: "20240131_235959123". */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }

    /** The last segment of a path or URI: "/a/b/c.jpg" gives "c.jpg". null gives null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ---- watermarks

    /**
     * The number of bundled watermarks: watermark_1.png, watermark_2.png, ... counted up to the
     * first one missing.
     */
    public static int getWatermarkCount(Context context) {
        File dir = new File(getWatermarkDir(context));
        int count = 0;
        while (new File(dir, WATERMARK_PREFIX + (count + 1) + WATERMARK_SUFFIX).isFile()) {
            count++;
        }
        return count;
    }

    /**
     * Creates the watermark folder and removes the bundled watermark_N.png files, so the set
     * unzipped next replaces them whole. Downloaded watermarks (other names) stay.
     */
    public static boolean prepareWatermarkDir(Context context) {
        File dir = new File(getWatermarkDir(context));
        if (!makeDirs(dir.getPath())) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isBundledWatermark(file.getName())) {
                    file.delete();
                }
            }
        }
        return true;
    }

    private static boolean isBundledWatermark(String name) {
        return name.matches(WATERMARK_PREFIX + "\\d+\\" + WATERMARK_SUFFIX);
    }

    /**
     * Deletes the empty (zero-byte) files of the watermark folder, which no watermark can be
     * drawn from. Returns how many were deleted.
     */
    public static int deleteEmptyWatermark(Context context) {
        File[] files = new File(getWatermarkDir(context)).listFiles();
        int deleted = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.length() == 0 && file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    // ---- assets

    /** Copies an asset to destPath, creating its folder, through buffer. */
    public static void copyAsset(Context context, String assetName, String destPath, byte[] buffer) throws IOException {
        File dest = new File(destPath);
        makeDirs(dest.getParent());
        InputStream in = context.getAssets().open(assetName);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(out, in, buffer);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Extracts the zip asset "name.zip" into root/name/ (so "watermark.zip" fills the watermark
     * folder), replacing files of the same names. False on a read or write error.
     */
    public static boolean unzipAsset(Context context, String assetName) {
        String folder = assetName.endsWith(".zip") ? assetName.substring(0, assetName.length() - 4) : assetName;
        File destDir = new File(root(context), folder);
        byte[] buffer = new byte[8192];
        try {
            makeDirs(destDir.getPath());
            ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File out = new File(destDir, entry.getName());
                    if (entry.isDirectory()) {
                        makeDirs(out.getPath());
                        continue;
                    }
                    makeDirs(out.getParent());
                    OutputStream os = new FileOutputStream(out);
                    try {
                        copy(os, zip, buffer);
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    // ---- streams and files

    /** Copies in to out until in ends, through buffer. Closes neither. */
    public static void copy(OutputStream out, InputStream in, byte[] buffer) throws IOException {
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Copies in to out until in ends, through channels and buffer. Closes neither. */
    public static void copyNio(OutputStream out, InputStream in, ByteBuffer buffer) throws IOException {
        ReadableByteChannel source = Channels.newChannel(in);
        WritableByteChannel target = Channels.newChannel(out);
        buffer.clear();
        while (source.read(buffer) != -1) {
            buffer.flip();
            while (buffer.hasRemaining()) {
                target.write(buffer);
            }
            buffer.clear();
        }
    }

    /**
     * Copies src to dst, creating dst's folder. An existing dst is replaced only when overwrite is
     * true. False when src is missing, dst exists and may not be replaced, or copying fails.
     */
    public static boolean copyFile(String src, String dst, boolean overwrite) {
        File source = new File(src);
        File target = new File(dst);
        if (!source.isFile() || (target.exists() && !overwrite)) {
            return false;
        }
        makeDirs(target.getParent());
        try {
            FileInputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    copy(out, in, new byte[8192]);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes bytes as the whole content of file, creating its folder. False on an error. */
    public static boolean writeBytes(byte[] bytes, File file) {
        makeDirs(file.getParent());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** writeBytes through a FileChannel. */
    public static boolean writeBytesNio(byte[] bytes, File file) {
        makeDirs(file.getParent());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                FileChannel channel = out.getChannel();
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes text (UTF-8) as the whole content of file. False on an error. */
    public static boolean writeToFile(String text, File file) {
        return writeBytes(text.getBytes(StandardCharsets.UTF_8), file);
    }

    /** The text (UTF-8) of file; null when it is absent or not readable. */
    public static String readFromFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(out, in, new byte[4096]);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves bitmap as a PNG at path, creating its folder. False on an error. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        makeDirs(file.getParent());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Creates the folder and its parents. True when it exists afterwards; false for null. */
    public static boolean makeDirs(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes a file. True when nothing is left at path. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Deletes everything inside the folder at path, and the folder itself when deleteSelf. Links
     * inside are removed without touching what they point to. True when all of that is gone (also
     * when path does not exist).
     */
    public static boolean deleteDirectory(String path, boolean deleteSelf) {
        File dir = new File(path);
        if (!dir.exists()) {
            return true;
        }
        boolean ok = deleteContents(dir);
        if (deleteSelf) {
            ok &= dir.delete();
        }
        return ok;
    }

    private static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean ok = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    ok &= deleteContents(file);
                }
                ok &= file.delete();
            }
        }
        return ok;
    }
}
