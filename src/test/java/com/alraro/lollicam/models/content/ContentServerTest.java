/*
 * Runs the app's content loader, downloader and remover against an HTTP server started once for
 * the class, then checks the database, the storage classes and the files on disk. setUp
 * initialises FileUtils and ContentsDatabase on the application and clears the category timestamp
 * before each test. Network calls go through inBackground. Downloads and removals are awaited by
 * polling loops with 10 or 30 s deadlines. All tests share the server and the contents folder, so
 * files one test downloads stay on disk for the next.
 */
package com.alraro.lollicam.models.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.ContentServer;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.floating.FloatingButtonStorage;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.FloatingButtonConfig;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.storage.WatermarkStorage;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.alraro.lollicam.utils.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The content path against the content server stand-in (stubs/server) on 127.0.0.1:8739, the
 * address the api_get_* resources name, served by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
    private static HttpServer server;

    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // Null when start threw, and then there is nothing to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both are set up before any loader runs, since the tests read folders from FileUtils and
        // rows from ContentsDatabase.
        FileUtils.init(context);
        ContentsDatabase.getInstance().init(context);
        // a catalogue another test's app loaded is not taken for this one
        AppPreferences.getInstance(context).setCategoryLastUpdatedAt(0L);
    }

    /**
     * Runs task off the main thread, as the app does, while the main looper (paused under
     * Robolectric) runs what is posted to it: Volley's responses and AsyncTask results.
     */
    private static <T> T inBackground(Callable<T> task) throws Exception {
        // A new single thread for each call, shut down in finally whether the task succeeds or
        // throws.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(task);
            long end = System.currentTimeMillis() + 30000;
            // Idles the main looper every 10 ms while the task runs, for up to 30 s; past that the
            // loop stops, and future.get() below waits on the task with no further looper runs.
            while (!future.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Returns the task's result, or throws an ExecutionException wrapping what the task
            // threw.
            return future.get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Linear search by id; because the call is id.equals, items whose id is null are skipped, and
     * null is returned when nothing matches.
     */
    private static StickerInfo find(List<StickerInfo> items, String id) {
        for (StickerInfo item : items) {
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reads the categories from the database on each call rather than reusing an earlier list, and
     * returns the first match across all categories, or null.
     */
    private static StickerInfo findSticker(String id) {
        for (ItemData category : ContentsDatabase.getInstance().getCategories(false)) {
            StickerInfo item = find(category.items, id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void catalogueIsSyncedAndItemsAreDownloadedAndRemoved() throws Exception {
        // No downloader is given, since this part only syncs the catalogue.
        final ContentsNetworkLoader loader = new ContentsNetworkLoader(context, null);
        assertTrue(inBackground(loader::loadCategories));

        List<ItemData> categories = ContentsDatabase.getInstance().getCategories(false);
        // The served catalogue has two categories, the first titled Basic with two items; each new
        // item is marked need_download, and there are two filters.
        assertEquals(2, categories.size());
        assertEquals("Basic", categories.get(0).title);
        assertEquals(2, categories.get(0).items.size());
        assertEquals("need_download", categories.get(0).items.get(0).locale);
        List<StickerInfo> filters = ContentsDatabase.getInstance().getAvailableFilters();
        assertEquals(2, filters.size());
        // the same catalogue again changes nothing but still counts as loaded
        assertTrue(inBackground(loader::loadCategories));

        // one sticker and one filter, one after the other through the download queue
        final List<ItemSlot> finished = new ArrayList<>();
        // Only successful results are recorded. A failed download leaves finished short, so the
        // wait below ends at its 30 s deadline and the count check fails.
        ContentsDownloader downloader = new ContentsDownloader(context, (slot, result) -> {
            if (result) {
                finished.add(slot);
            }
        });
        StickerInfo sticker = findSticker("st-heart");
        assertTrue(downloader.enqueue(new ItemSlot(sticker, 0, 0)));
        assertTrue(downloader.enqueue(new ItemSlot(filters.get(0), true)));
        // enqueue marks the very object passed to it at once, before any download finishes.
        assertEquals("downloading", sticker.locale);
        long end = System.currentTimeMillis() + 30000;
        // Idles the main looper every 10 ms for up to 30 s, until both callbacks have come.
        while (finished.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, finished.size());

        String contents = FileUtils.getContentsDir();
        assertTrue(new File(contents + "st-heart/manifest.json").isFile());
        assertTrue(new File(contents + "st-heart/sprite/000000.png").isFile());
        assertTrue(new File(contents + "ft-warm/lut.png").isFile());
        // The archive is gone once it has been unpacked into its folder.
        assertFalse(new File(contents + "st-heart.zip").exists());
        // Looked up again so that the value comes from the database after the downloads.
        assertEquals("normal", findSticker("st-heart").locale);
        assertEquals("normal", find(ContentsDatabase.getInstance().getAvailableFilters(), "ft-warm").locale);

        // removal marks the item for download again and empties its folder
        ContentsRemover remover = new ContentsRemover(context);
        final List<String> removed = new ArrayList<>();
        // Records the thumb argument of each callback; the other two arguments are not checked
        // here.
        remover.setListener((left, index, thumb) -> removed.add(thumb));
        remover.enqueueRemoval(0, findSticker("st-heart"));
        end = System.currentTimeMillis() + 10000;
        File folder = new File(contents + "st-heart");
        // Waits up to 10 s on both the callback and the empty folder, without idling the looper.
        while ((removed.isEmpty() || folder.list().length > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, removed.size());
        assertEquals(0, folder.list().length);
        assertEquals("need_download", findSticker("st-heart").locale);
        // Removing the sticker leaves the downloaded filter as it was.
        assertEquals("normal", find(ContentsDatabase.getInstance().getAvailableFilters(), "ft-warm").locale);
    }

    @Test
    public void removalsReportHowManyItemsTheyRemoved() throws Exception {
        ContentsRemover remover = new ContentsRemover(context);
        final AtomicInteger removed = new AtomicInteger();
        // Sums the first argument of each callback. An AtomicInteger is used because the listener
        // adds while the test thread polls.
        remover.setListener((count, type, thumb) -> removed.addAndGet(count));
        // Two ids with nothing downloaded for them; the test expects their counts to total 2.
        for (String id : new String[]{"st-removed-1", "st-removed-2"}) {
            StickerInfo item = new StickerInfo();
            item.id = id;
            remover.enqueueRemoval(1, item);
        }
        long end = System.currentTimeMillis() + 10000;
        while (removed.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, removed.get());
    }

    @Test
    public void floatingButtonsAndGeofencesAreStoredAndTheWatermarkAndStickersDownloaded() throws Exception {
        // Built with a downloader this time, so stickers named by geofences can be queued for
        // download.
        final ContentsNetworkLoader loader = new ContentsNetworkLoader(context, new ContentsDownloader(context, null));

        FloatingButtonConfig config = inBackground(loader::loadFloatingButtons);
        assertNotNull(config);
        // One button is stored, it is the active one, and there is one group.
        assertEquals(1, FloatingButtonStorage.getInstance(context).getFloatingButtons().size());
        assertEquals("fb-party", FloatingButtonStorage.getInstance(context).getActiveButtons().get(0).id);
        assertEquals(1, FloatingButtonStorage.getInstance(context).getFloatingGroups().size());
        // the same version again is not stored again
        assertNull(inBackground(loader::loadFloatingButtons));

        // the geofence request sends the current location
        Location here = new Location("test");
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        // Sets the location that the geofence request below sends.
        LocationProvider.getInstance(context).updateLocation(here, false);
        assertTrue(inBackground(() -> loader.loadGeoStickers("KR")));

        GeofenceModel geofence = GeofenceStorage.getGeofence(context, "geo-cityhall");
        assertNotNull(geofence);
        // The stored coordinates match the served point to within 1e-9 degrees, with a 300 m
        // radius.
        assertEquals(37.5665, geofence.getLatitude(), 1e-9);
        assertEquals(126.978, geofence.getLongitude(), 1e-9);
        assertEquals(300f, geofence.getRadius(), 0f);

        List<ContentItem> watermarks = WatermarkStorage.getInstance(context).getWatermarks();
        assertEquals(1, watermarks.size());
        assertEquals("normal", watermarks.get(0).getStatus());
        // A non-empty file shows that the watermark image was actually written to the watermark
        // folder.
        assertTrue(new File(FileUtils.getWatermarkDir(context) + "wm-cityhall.png").length() > 0);
        // the geofence's stickers go through the download queue into the contents folder
        File pin = new File(FileUtils.getContentsDir() + "st-pin/sprite/000000.png");
        // Polls every 10 ms for up to 30 s, idling the main looper, until the first sprite of the
        // pin sticker exists.
        for (long end = System.currentTimeMillis() + 30000; !pin.isFile() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(pin.isFile());
        // Checked once the pin file is there, with no wait of its own.
        assertTrue(new File(FileUtils.getContentsDir() + "st-hall/manifest.json").isFile());
    }
}
