/*
 * Checks AlbumAdapter with made-up items dated today, shown in a RecyclerView under a plain
 * activity. The first test reads the view types and cells the adapter lays out. The second binds a
 * video cell by hand, hides its thumbnail as playback would, switches the span count and rebinds
 * to see the thumbnail shown again.
 */
package com.alraro.lollicam.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.widget.SquareLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The album shows a day header, then one cell per item chosen by its MIME type. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAdapterTest {

    /**
     * The paths lead to no file, so nothing real is loaded; the file path still differs per MIME
     * type, for example /none/video.mp4 for video/mp4.
     */
    private static MediaContentsModel item(String mimeType, Date date) {
        MediaContentsModel model = new MediaContentsModel();
        model.setMimeType(mimeType);
        model.setDate(date);
        model.setFilePath("/none/" + mimeType.replace('/', '.'));
        model.setThumbnailUrl("/none/thumb.jpg");
        return model;
    }

    @Test
    public void laysOutDayHeaderThenImageAndVideoCells() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Date today = new Date();
        List<MediaContentsModel> contents = new ArrayList<>();
        contents.add(item("image/jpeg", today));
        contents.add(item("video/mp4", today));
        AlbumAdapter adapter = new AlbumAdapter(activity, contents, null, null, false);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Runs layout so the RecyclerView creates its child views.
        shadowOf(Looper.getMainLooper()).idle();

        // Two items from one day give three rows: the day header first, then one row per item.
        assertEquals(3, list.getChildCount());
        // View types as the adapter numbers them: 4 for the header, 1 for the image and 3 for the
        // video.
        assertEquals(4, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(3, adapter.getItemViewType(2));
        TextView header = list.getChildAt(0).findViewById(R.id.thumb_header_view);
        // The header shows the date in the default locale's full style.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(today), header.getText().toString());
        // The image cell's root is a SquareLayout.
        assertTrue(list.getChildAt(1) instanceof SquareLayout);
        assertTrue(list.getChildAt(2).findViewById(R.id.album_feed_video_view) != null);
    }

    @Test
    public void videoCellShowsItsThumbnailAgainWhenTheFeedTurnsToTheGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<MediaContentsModel> contents = new ArrayList<>();
        contents.add(item("video/mp4", new Date()));
        AlbumAdapter adapter = new AlbumAdapter(activity, contents, null, null, false);
        // View type 3 makes a video cell; the FrameLayout only serves as the parent for inflation.
        AlbumAdapter.BaseViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 3);
        // Position 1, because position 0 is the day header.
        adapter.onBindViewHolder(holder, 1);
        View thumb = holder.itemView.findViewById(R.id.thumb_image_view);
        thumb.setVisibility(View.GONE); // as once the video plays in the feed

        adapter.setSpanCount(3);
        // Rebinding after setSpanCount(3) has to restore the thumbnail the feed hid.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, thumb.getVisibility());
    }
}
