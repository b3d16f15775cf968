/*
 * Packs a list of files into one zip archive, each stored under its bare file name.
 */
package com.alraro.lollicam.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * False on any IOException, which can leave a partial archive.
     */
    public static boolean zipFiles(String[] paths, String toPath) {
        try {
            BufferedInputStream origin;
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toPath)));
            try {
                int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                for (int i = 0; i < paths.length; i++) {
                    File file = new File(paths[i]);
                    // Missing, unreadable and empty files are skipped without affecting the
                    // result.
                    if (file.exists() && file.canRead() && 0 < file.length()) {
                        origin = new BufferedInputStream(new FileInputStream(paths[i]), data.length);
                        try {
                            // The entry name is the text after the last slash, so two paths with
                            // the same file name make putNextEntry throw a ZipException and the
                            // method returns false.
                            out.putNextEntry(new ZipEntry(paths[i].substring(paths[i].lastIndexOf("/") + 1)));

                            int count;
                            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                                out.write(data, 0, count);
                            }
                        } finally {
                            // Each input stream is closed even when writing fails, and the outer
                            // finally closes the archive; a null paths array throws
                            // NullPointerException, which is not caught.
                            origin.close();
                        }
                    }
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
