/*
 * Checks FileUtils against the Robolectric application's files folder. The tests cover where each
 * folder lies, that ensureDirectories creates the folders, and how bundled watermarks are counted
 * and reset. They also cover how deleteDirectory treats the top folder, how the file name is taken
 * from a path, and that ZipUtils reports a duplicate entry as failure. setUp initialises FileUtils
 * with the application context before any test reads its paths.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private Context context;
    private String root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FileUtils.init(context);
        root = context.getFilesDir().getAbsolutePath();
    }

    @Test
    public void foldersLieUnderTheFilesFolderExceptTheSaveFolder() {
        assertEquals(root, FileUtils.getRootPath());
        // The data folder name starts with a dot. The contents, doodling and watermark paths end
        // in a slash, so the tests below append file names directly.
        assertEquals(root + "/.bundles", FileUtils.getDataPath());
        assertEquals(root + "/temp", FileUtils.getTempDir());
        assertEquals(root + "/video", FileUtils.getVideoDir());
        assertEquals(root + "/gif", FileUtils.getGifDir());
        assertEquals(root + "/contents/", FileUtils.getContentsDir());
        assertEquals(root + "/doodling/", FileUtils.getDoodlingDir());
        assertEquals(root + "/watermark/", FileUtils.getWatermarkDir(context));
        // Only the save folder is checked by its ending, since it lies outside the files folder.
        assertTrue(FileUtils.getSaveDir().endsWith("/DCIM/Lollicam"));

        assertTrue(FileUtils.ensureDirectories());
        assertTrue(new File(FileUtils.getVideoDir()).isDirectory());
        assertTrue(new File(FileUtils.getSaveDir()).isDirectory());
    }

    @Test
    public void watermarksAreCountedUpToTheFirstGap() {
        String dir = FileUtils.getWatermarkDir(context);
        // Numbered watermarks 1, 2 and 4, plus a file with another name. The count stops at 2
        // because 3 is missing, and star.png is not counted.
        for (String name : new String[]{"watermark_1.png", "watermark_2.png", "watermark_4.png", "star.png"}) {
            assertTrue(FileUtils.writeBytes(new byte[]{1}, new File(dir + name)));
        }
        assertEquals(2, FileUtils.getWatermarkCount(context));

        // a new bundled set replaces the old one; downloaded watermarks stay
        assertTrue(FileUtils.prepareWatermarkDir(context));
        assertEquals(0, FileUtils.getWatermarkCount(context));
        assertTrue(new File(dir + "star.png").exists());
        // The numbered file past the gap is removed too, so the reset clears numbered files beyond
        // the counted ones.
        assertFalse(new File(dir + "watermark_4.png").exists());
    }

    @Test
    public void deleteDirectoryKeepsTheFolderUnlessAsked() {
        String dir = FileUtils.getContentsDir() + "item";
        // writeToFile creates the missing item and sub folders on the way to the file.
        assertTrue(FileUtils.writeToFile("{}", new File(dir + "/sub/manifest.json")));

        // With false, everything inside is deleted, including the nested folder, but the folder
        // itself stays.
        assertTrue(FileUtils.deleteDirectory(dir, false));
        assertTrue(new File(dir).isDirectory());
        assertEquals(0, new File(dir).list().length);

        assertTrue(FileUtils.deleteDirectory(dir, true));
        assertFalse(new File(dir).exists());
    }

    @Test
    public void fileNameIsTheLastSegment() {
        assertEquals("c.jpg", FileUtils.getFileName("/a/b/c.jpg"));
        // A name with no slash comes back unchanged.
        assertEquals("c.jpg", FileUtils.getFileName("c.jpg"));
    }

    @Test
    public void zippingSaysWhetherEveryFileWentIn() {
        File a = new File(FileUtils.getTempDir(), "a/clip.mp4");
        File b = new File(FileUtils.getTempDir(), "b/clip.mp4");
        // Two files with the same name in different folders.
        assertTrue(FileUtils.writeBytes(new byte[]{1}, a) && FileUtils.writeBytes(new byte[]{2}, b));
        String zip = FileUtils.getTempDir() + "/clips.zip";
        // A single file zips without trouble and the call returns true.
        assertTrue(ZipUtils.zipFiles(new String[]{a.getPath()}, zip));
        // the same file name twice makes a duplicate entry
        assertFalse(ZipUtils.zipFiles(new String[]{a.getPath(), b.getPath()}, zip));
    }
}
