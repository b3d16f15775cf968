/*
 * Checks two slot panels without a camera. FilterSlotFragment's index search runs over one flat
 * list built from the in-use and available filters. ItemSlotFragment's download state is read from
 * a grid cell. The info helper builds StickerInfo values whose locale field carries the download
 * state, and layout measures and lays out the RecyclerView by hand so view holders exist for the
 * assertions.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alraro.lollicam.R;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.StickerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The slot panels' rules: where a swipe lands among the filters, a sticker's download state. */
@RunWith(RobolectricTestRunner.class)
public class SlotFragmentsTest {

    private static StickerInfo info(String id, String locale, int position) {
        StickerInfo info = new StickerInfo();
        info.id = id;
        info.locale = locale;
        info.position = position;
        return info;
    }

    @Test
    public void findIndexSkipsFiltersNotDownloadedWithoutWrapping() {
        FilterSlotFragment slot = new FilterSlotFragment();
        // In use first, then available: [a, b, c, d].
        slot.setFilters(Arrays.asList(info("c", "need_download", 0), info("d", "normal", 0)),
                Arrays.asList(info("a", "normal", 0), info("b", "downloading", 0)));

        // Searching forward from index 1: c at 2 needs a download, so d at 3 is the next normal
        // filter.
        assertEquals(3, slot.findIndex(1, "normal", true));
        // Searching back from 2: b at 1 is still downloading, so a at 0 is found.
        assertEquals(0, slot.findIndex(2, "normal", false));
        // Once d also needs a download, nothing after index 1 is normal and the search does not
        // wrap round to a, so it returns -1.
        slot.getItem(3).locale = "need_download";
        assertEquals(-1, slot.findIndex(1, "normal", true));
        // Index 4 is past the end and gives null rather than an exception.
        assertNull(slot.getItem(4));
    }

    @Test
    public void downloadStateShowsOnTheSticker() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ItemSlotFragment slot = new ItemSlotFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, slot).commitNow();
        ItemData category = new ItemData();
        category.title = "History";
        category.items = new ArrayList<>(Arrays.asList(info("s1", "need_download", 0)));
        slot.setCategories(Arrays.asList(category));

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.item_grid);
        // Without an item animator, change animations leave no extra view holders behind, so
        // findViewHolderForAdapterPosition returns the rebound cell.
        grid.setItemAnimator(null);
        // Starting a download marks the item downloading and must show its progress view.
        slot.startDownload(0, 0);
        layout(grid);
        assertEquals("downloading", slot.getItem(0, 0).locale);
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slot_item_progress).getVisibility());

        // Finishing sets the item back to normal and hides both the progress and download views.
        slot.onItemDownloaded(0, 0);
        layout(grid);
        assertEquals("normal", slot.getItem(0, 0).locale);
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slot_item_progress).getVisibility());
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slot_item_download).getVisibility());
    }

    private static void layout(View view) {
        // An exact 500×500 spec measures and lays out the grid at once instead of waiting for a
        // frame, so its view holders are bound for the checks.
        int size = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 500, 500);
    }
}
