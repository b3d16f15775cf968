/*
 * Robolectric tests that drive MainActivity's album page through its real views. Each test writes
 * one-byte media files with chosen ages into the app's save, GIF and video directories, then taps
 * the album button. It then checks the adapter's row types, the grid's spans, the feed's video
 * playback, the select bar's share and delete, and the reload when the page is reopened. Setup
 * installs cameras, clears the AppPreferences singleton so ads start off, and builds the activity.
 * Every UI step is followed by idle() so that posted work has run before anything is asserted.
 */
package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.album.AlbumAdapter;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.TextureVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The album page: list, feed view, select/delete/share, reload; the ad placeholder only with ads on. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    /**
     * Milliseconds in a day. An age of 2 * DAY puts a file two days back, so it falls under a
     * second day header, apart from files aged 0 or 1000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private MainActivity activity;

    @Before
    public void start() {
        Device.installCameras();
        // With the static instance cleared, the next getInstance builds fresh preferences, so ads
        // switched on by an earlier test don't carry over.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null); // ads off, as installed
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Moves the main looper's clock on 500 ms, running every task due within that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Writes a one-byte file and back-dates its modification time by age ms, which decides which
     * day group it lands in.
     */
    private static File save(String dir, String name, long age) throws IOException {
        File file = new File(dir, name);
        // The directory must exist before the stream opens, or FileOutputStream throws
        // FileNotFoundException.
        FileUtils.makeDirs(dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /** A finger on the album button, through the activity. */
    private RecyclerView openAlbum() {
        Device.tap(activity, activity.findViewById(R.id.album_btn));
        idle();
        return (RecyclerView) activity.findViewById(R.id.album_list);
    }

    /**
     * Only works for a position that is laid out, since findViewHolderForAdapterPosition returns
     * null for one that isn't.
     */
    private static View cell(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    @Test
    public void listsSavedMediaByDayAndHidesTheCameraButtons() throws IOException {
        save(FileUtils.getSaveDir(), "photo_1.jpg", 1000);
        save(FileUtils.getGifDir(), "animated_1.gif", 0);
        save(FileUtils.getSaveDir(), "video_1.mp4", 2 * DAY);
        save(FileUtils.getVideoDir(), "encoded_video_0.mp4", 0);
        RecyclerView list = openAlbum();

        assertEquals(MainActivity.SCREEN_ALBUM, activity.getCurrentScreen());
        assertEquals(View.GONE, activity.findViewById(R.id.shutter_main_rl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.album_btn).getVisibility());
        AlbumAdapter adapter = (AlbumAdapter) list.getAdapter();
        // Four files give five rows. Two rows of type 4 open the days: today holds the photo and
        // the GIF (types 2 and 1), and two days back holds the video (type 3).
        int[] types = {4, 2, 1, 4, 3}; // ads off: no ad item, the first row is the first day's header
        assertEquals(types.length, adapter.getItemCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
        }
        // The first child is adapter position 0 and sits at the top padding, so the list is not
        // scrolled.
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
        assertEquals(list.getPaddingTop(), list.getChildAt(0).getTop());
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        // Header row 3 spans the whole row, while media row 4 takes a single span.
        assertEquals(grid.getSpanCount(), grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
    }

    @Test
    public void tapOpensTheFeedAndBackReturnsToTheGrid() throws IOException {
        save(FileUtils.getSaveDir(), "photo_1.jpg", 0);
        File video = save(FileUtils.getSaveDir(), "video_1.mp4", 1000);
        // Registers a 1000 ms duration for the video's data source so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(video), null),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView list = openAlbum();
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();

        // Row 1 is the photo, age 0, the newest item after today's header.
        cell(list, 1, R.id.thumb_container).performClick();
        idle();
        // In the feed the grid drops to one span, so each cell is as wide as the list.
        assertEquals(1, grid.getSpanCount());
        assertEquals(list.getWidth(), list.findViewHolderForAdapterPosition(1).itemView.getWidth());
        TextureVideoView player = (TextureVideoView) cell(list, 2, R.id.album_feed_video_view);
        // Robolectric makes no real surface, so the surface callback is invoked by hand at 100 by
        // 100 to start playback.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        idle();
        assertTrue(player.isPlaying());

        // The first back returns from the feed to the three-span grid; the second leaves the album
        // for the camera.
        back();
        assertEquals(3, grid.getSpanCount());
        assertEquals(MainActivity.SCREEN_ALBUM, activity.getCurrentScreen());
        back();
        assertEquals(MainActivity.SCREEN_CAMERA, activity.getCurrentScreen());
    }

    @Test
    public void selectsSharesAndDeletes() throws IOException {
        File photo = save(FileUtils.getSaveDir(), "photo_1.jpg", 0);
        File gif = save(FileUtils.getGifDir(), "animated_1.gif", 1000);
        File video = save(FileUtils.getSaveDir(), "video_1.mp4", 2 * DAY);
        RecyclerView list = openAlbum();
        View bar = activity.findViewById(R.id.album_select_bar);

        // A long press on the photo enters select mode with it selected and shows the bar.
        cell(list, 1, R.id.thumb_container).performLongClick();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.findViewById(R.id.album_share_btn).performClick();
        // Share starts a chooser, whose EXTRA_INTENT holds the ACTION_SEND carrying the photo.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/photo_1.jpg"));
        back();
        assertEquals(View.GONE, bar.getVisibility());

        // The long press selects the GIF at row 2 and the click unselects it. The control on row
        // 3, the older day's header, selects that day's video, so only the video is deleted.
        cell(list, 2, R.id.thumb_container).performLongClick();
        idle();
        cell(list, 2, R.id.thumb_container).performClick();
        cell(list, 3, R.id.thumb_select).performClick();
        activity.findViewById(R.id.album_delete_btn).performClick();
        idle();
        assertFalse(video.exists());
        assertTrue(photo.exists() && gif.exists());
        // The three rows left are today's header, the photo and the GIF; the older day's header
        // goes with its last item.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, bar.getVisibility());

        // a list longer than the screen, scrolled to its end: its last row lies above the bar
        for (int i = 2; i < 14; i++) {
            save(FileUtils.getSaveDir(), "photo_" + i + ".jpg", 0);
        }
        // Leaving and reopening the page reloads it with twelve more photos, more than fit on
        // screen.
        back();
        openAlbum();
        cell(list, 1, R.id.thumb_container).performLongClick();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        View last = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        int[] row = new int[2], below = new int[2];
        last.getLocationInWindow(row);
        bar.getLocationInWindow(below);
        // The scrolled-to last row must end at or above the bar's top, so the bar never covers it.
        assertTrue(bar.isShown() && row[1] + last.getHeight() <= below[1]);
    }

    @Test
    public void newMediaShowsWhenThePageIsShownAgainWithTheAdPlaceholderWhenAdsAreOn() throws IOException {
        // Ads are turned on after the activity is built, so they show up only when the page is
        // loaded.
        AppPreferences.getInstance(activity).setAdEnabled(true);
        save(FileUtils.getSaveDir(), "photo_1.jpg", 0);
        RecyclerView list = openAlbum();
        // Three rows: the ad placeholder, today's header and the photo.
        assertEquals(3, list.getAdapter().getItemCount());
        back();
        assertEquals(MainActivity.SCREEN_CAMERA, activity.getCurrentScreen());

        save(FileUtils.getGifDir(), "animated_1.gif", 0);
        openAlbum();
        // The GIF saved while away appears once the page is shown again: four rows, with row 0 the
        // ad placeholder.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(list, 0, R.id.imageViewAdBg).getVisibility());
    }
}
