package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.ContentServer;
import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.fragment.ItemSlotFragment;
import com.alraro.lollicam.fragment.MainFragment;
import com.alraro.lollicam.store.ItemStore;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.DoodlingDrawView;
import com.alraro.lollicam.view.GlView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The camera screen's panel jobs run from the overlay's buttons against the content server
 * stand-in (stubs/server), served by the test on 127.0.0.1:8739.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = ContentServer.start((file, bytes) -> {
            pause(file.getName().endsWith(".zip") ? 300 : 0); // a download takes a moment
            if (!file.getName().equals("categories.json")) {
                return bytes;
            }
            try { // the first sticker category holds eleven, so its grid has a third row
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                JSONArray items = json.getJSONArray("categories").getJSONObject(0).getJSONArray("items");
                for (int i = 2; i <= 10; i++) {
                    items.put(new JSONObject(items.getJSONObject(1).toString()).put("uuid", "st-star" + i));
                }
                return json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        resetStores();
        Device.installCameras();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the catalogue loads at start and the first run fetches its first filter; a download
        // still running when a test ends would hold the app's one download thread for the next
        waitFor(() -> new File(FileUtils.getContentsDir() + "ft-warm/lut.png").isFile());
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        resetStores();
    }

    /** The app's stores outlive a test: the next starts, as a new app does, with none. */
    private static void resetStores() throws Exception {
        for (Class<?> store : new Class<?>[]{AppPreferences.class, ItemStore.class}) {
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // one task at a time, so a passing state is seen
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                looper.idleFor(Duration.ofMillis(50));
                pause(10);
            } else {
                looper.runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private View click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** A finger on the screen where view is drawn (at fx, fy of its shown part), held ms: what lies on top takes it. */
    private void touch(View view, float fx, float fy, long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(300)); // laid out, slid into place
        Rect shown = new Rect(); // the part a list scrolled it to
        assertTrue(view.isShown() && view.getGlobalVisibleRect(shown));
        float x = shown.left + shown.width() * fx, y = shown.top + shown.height() * fy;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        looper.idleFor(Duration.ofMillis(ms));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
        looper.idle();
    }

    private View tap(View view) {
        touch(view, 0.5f, 0.5f, 50);
        return view;
    }

    private View tap(int id) {
        return tap(activity.findViewById(id));
    }

    private RecyclerView list(int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private View cell(int listId, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // laid out, changes faded in
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The cell shows neither the download mark nor the spinner: its download has ended on screen. */
    private boolean shownReady(int listId, int position) {
        RecyclerView.ViewHolder cell = list(listId).findViewHolderForAdapterPosition(position);
        return cell != null && !cell.itemView.findViewById(R.id.slot_item_progress).isShown()
                && !cell.itemView.findViewById(R.id.slot_item_download).isShown();
    }

    private GlView glView() {
        return (GlView) activity.findViewById(R.id.gl_view);
    }

    /** A quick finger stroke through the activity across view, from (fx0, fy0) to (fx1, fy1) of its size. */
    private void swipe(View view, float fx0, float fy0, float fx1, float fy1) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            float f = i / 4f;
            float x = at[0] + view.getWidth() * (fx0 + (fx1 - fx0) * f), y = at[1] + view.getHeight() * (fy0 + (fy1 - fy0) * f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void assertFilterApplied(String id, String name) {
        waitFor(() -> id.equals(glView().getFilter()));
        assertEquals(name, ((TextView) activity.findViewById(R.id.anim_text)).getText().toString());
        assertEquals(id, AppPreferences.getInstance(activity).getLastFilter().id);
    }

    @Test
    public void filterIsDownloadedAppliedTunedSwipedAndMarked() {
        tap(R.id.btn_filter_slot);
        assertTrue(activity.findViewById(R.id.frag_filter).isShown());
        assertEquals(2, list(R.id.filter_list).getAdapter().getItemCount());
        // the first run fetched the first filter by itself (start): a tap applies it, below the hint
        String contents = FileUtils.getContentsDir();
        assertTrue(activity.findViewById(R.id.tutorial_filter).isShown());
        tap(cell(R.id.filter_list, 0));
        assertFilterApplied("ft-warm", "Warm");
        touch(activity.findViewById(R.id.viewTutorialFilter), 0.5f, 0.9f, 50); // below the camera's own hint
        assertFalse(activity.findViewById(R.id.tutorial_filter).isShown());

        // one not downloaded yet: a tap fetches and unpacks it, the next applies it
        assertFalse(new File(contents + "ft-cool").exists());
        tap(cell(R.id.filter_list, 1));
        waitFor(() -> new File(contents + "ft-cool/lut.png").isFile() && shownReady(R.id.filter_list, 1));
        tap(cell(R.id.filter_list, 1));
        assertFilterApplied("ft-cool", "Cool");

        // a tap on the applied one opens strength and vignette
        tap(cell(R.id.filter_list, 1));
        SeekBar strength = (SeekBar) activity.findViewById(R.id.filter_strength_seekbar);
        int before = strength.getProgress();
        touch(strength, 0.1f, 0.5f, 50);
        assertTrue(strength.getProgress() < before);
        assertEquals(strength.getProgress(), glView().getFilterStrength());
        tap(R.id.filter_vignette);
        assertTrue(glView().isVignette());

        // a finger swiping right on the preview: the previous filter; left: the next
        swipe(glView(), 0.1f, 0.3f, 0.9f, 0.3f);
        assertFilterApplied("ft-warm", "Warm");
        swipe(glView(), 0.9f, 0.3f, 0.1f, 0.3f);
        assertFilterApplied("ft-cool", "Cool");

        touch(cell(R.id.filter_list, 0), 0.5f, 0.5f, 1000);
        assertTrue(ContentsDatabase.getInstance().isFavorite("ft-warm"));
        // a tap on the preview closes the panel; the shutter stays
        touch(glView(), 0.5f, 0.3f, 50);
        waitFor(() -> !activity.findViewById(R.id.frag_filter).isShown());
        assertTrue(activity.findViewById(R.id.shutter_btn).isShown());
    }

    private ItemSlotFragment stickers() {
        return (ItemSlotFragment) main().getChildFragmentManager().findFragmentById(R.id.frag_effect);
    }

    private MainFragment main() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    /** Taps sticker position of category; waits until a download ends in ready, or the sticker is applied. */
    private void tapSticker(int category, int position, String id) {
        tap(cell(R.id.item_category_list, category));
        boolean ready = "normal".equals(stickers().getItem(category, position).locale);
        tap(cell(R.id.item_grid, position));
        if (!ready) {
            waitFor(() -> "normal".equals(stickers().getItem(category, position).locale) && shownReady(R.id.item_grid, position));
            assertTrue(new File(FileUtils.getContentsDir() + id + "/manifest.json").isFile());
        } else {
            waitFor(() -> glView().getItems().contains(id));
        }
    }

    @Test
    public void stickersAreDownloadedAppliedRemovedAndFetchedByCategory() {
        tap(R.id.btn_item_slot);
        assertTrue(activity.findViewById(R.id.frag_effect).isShown());
        // the history category, then the catalogue's two
        assertEquals(3, list(R.id.item_category_list).getAdapter().getItemCount());
        // single mode: a download, then a tap applies; the next replaces it
        tapSticker(1, 0, "st-heart");
        tapSticker(1, 0, "st-heart");
        tapSticker(1, 1, "st-star");
        tapSticker(1, 1, "st-star");
        assertEquals(Arrays.asList("st-star"), glView().getItems());
        // the third row: a finger scrolls the grid up to it
        swipe(list(R.id.item_grid), 0.5f, 0.9f, 0.5f, 0.1f);
        tap(cell(R.id.item_grid, 10));
        waitFor(() -> "normal".equals(stickers().getItem(1, 10).locale) && shownReady(R.id.item_grid, 10));
        tap(cell(R.id.item_grid, 10));
        waitFor(() -> glView().getItems().equals(Arrays.asList("st-star10")));

        // the panel's multi switch keeps the applied one and adds up to three
        tap(R.id.item_multi_sticker);
        assertTrue(AppPreferences.getInstance(activity).isMultiStickerMode());
        tapSticker(1, 0, "st-heart");
        assertTrue(activity.findViewById(R.id.multi_sticker1_view).isShown());
        // with the sticker bar shown, "download all" takes a finger at its right end and across it
        tap(cell(R.id.item_category_list, 2));
        View all = activity.findViewById(R.id.item_download_all);
        touch(all, 0.9f, 0.5f, 50);
        assertTrue(all.isSelected());
        touch(all, 0.5f, 0.5f, 50);
        touch(all, 0.1f, 0.5f, 50);
        waitFor(() -> "normal".equals(stickers().getItem(2, 0).locale));
        assertTrue(new File(FileUtils.getContentsDir() + "st-hat/manifest.json").isFile());
        tapSticker(2, 0, "st-hat");
        assertEquals(Arrays.asList("st-star10", "st-heart", "st-hat"), glView().getItems());
        assertTrue(activity.findViewById(R.id.multi_sticker2_view).isShown());
        // a tap on the bar's newest sticker takes it off
        tap(R.id.multi_sticker0_view);
        waitFor(() -> glView().getItems().equals(Arrays.asList("st-star10", "st-heart")));
        tap(R.id.refresh_btn);
        waitFor(() -> glView().getItems().isEmpty());

        // long press on a downloaded sticker: asked, then its files go
        cell(R.id.item_category_list, 1).performClick();
        cell(R.id.item_grid, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File heart = new File(FileUtils.getContentsDir() + "st-heart");
        waitFor(() -> heart.list().length == 0 && activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("need_download", stickers().getItem(1, 0).locale);

        // with the server gone the download fails and the sticker stays to download
        server.stop(0);
        cell(R.id.item_grid, 0).performClick();
        waitFor(() -> "failed".equals(stickers().getItem(1, 0).locale));
        waitFor(() -> cell(R.id.item_grid, 0).findViewById(R.id.slot_item_download).isShown());
    }

    @Test
    public void beautyChangeRestartsTheCameraAndBackOrTapCloses() {
        // the purikura badge is shown until the switch is turned once, with the art of the country
        assertTrue(activity.findViewById(R.id.beauty_purikura_new_dot).isShown());
        View button = tap(R.id.btn_beauty_slot);
        assertTrue(activity.findViewById(R.id.fragment_beauty).isShown());
        assertFalse(button.isSelected());
        // a finger near each bar's right end sets its strength
        for (int id : new int[]{R.id.beauty_eye, R.id.beauty_face, R.id.beauty_skin}) {
            touch(activity.findViewById(id), 0.9f, 0.5f, 50);
        }
        AppPreferences prefs = AppPreferences.getInstance(activity);
        assertEquals(Arrays.asList(4, 4, 4), Arrays.asList(prefs.getEyeEffect(), prefs.getFaceEffect(), prefs.getSkinEffect()));
        tap(R.id.beauty_purikura);
        assertTrue(prefs.isPurikura());
        // refreshCamera restarted the camera and marked the beauty button from the settings
        assertTrue(button.isSelected());

        activity.onBackPressed();
        waitFor(() -> !activity.findViewById(R.id.fragment_beauty).isShown());
        tap(R.id.btn_beauty_slot);
        assertTrue(activity.findViewById(R.id.fragment_beauty).isShown());
        touch(glView(), 0.8f, 0.6f, 50); // the preview, seen through the panel beside its switch
        waitFor(() -> !activity.findViewById(R.id.fragment_beauty).isShown());
    }

    /** The brush the editor draws the next stroke with. */
    private static int brush(DoodlingDrawView draw, String field) throws Exception {
        Field stroke = DoodlingDrawView.class.getDeclaredField("currentStroke");
        stroke.setAccessible(true);
        Object current = stroke.get(draw);
        Field value = current.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return value.getInt(current);
    }

    @Test
    public void doodleTextStickerIsSavedAppliedAndBackLeaves() throws Exception {
        tap(R.id.btn_texting);
        View editor = activity.findViewById(R.id.fragment_doodling_text);
        assertTrue(editor.isShown());
        tap(R.id.tutorial_doodlingtext); // the first run's hint: a tap puts it away
        DoodlingDrawView draw = (DoodlingDrawView) activity.findViewById(R.id.draw_view);
        // each brush type and the width button take a finger, and so does a colour below them
        int[] types = {R.id.brush_type_glow, R.id.brush_type_blur, R.id.brush_type_stroke};
        for (int i = 0; i < types.length; i++) {
            tap(types[i]);
            assertEquals((i + 1) % 3, brush(draw, "brushType"));
        }
        int size = brush(draw, "size");
        tap(R.id.brush_stroke_width);
        assertTrue(brush(draw, "size") != size);
        int color = brush(draw, "color");
        ViewGroup page = (ViewGroup) ((ViewPager) activity.findViewById(R.id.colorPager)).getChildAt(0);
        tap(page.getChildAt(3).findViewById(R.id.color_Btn));
        assertTrue(brush(draw, "color") != color);
        long t = SystemClock.uptimeMillis();
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 140, 0));
        ((EditText) activity.findViewById(R.id.text_edit)).setText("Hi");
        tap(R.id.ok_btn);

        File dir = new File(FileUtils.getDoodlingDir());
        waitFor(() -> !ItemStore.getInstance(activity).getItems().isEmpty());
        String id = ItemStore.getInstance(activity).getItems().get(0).id;
        assertTrue(new File(dir, dir.list()[0] + "/manifest.json").isFile());
        waitFor(() -> glView().getItems().equals(Arrays.asList(id)));
        assertEquals(activity.getString(R.string.message_saved_mysticker), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !editor.isShown());

        tap(R.id.btn_texting);
        assertTrue(editor.isShown());
        activity.onBackPressed();
        waitFor(() -> !editor.isShown());
    }
}
