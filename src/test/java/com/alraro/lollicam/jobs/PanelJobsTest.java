package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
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
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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
        final File root = new File("stubs/server").getAbsoluteFile();
        // the port may be held for a while by another run's server
        for (long end = System.currentTimeMillis() + 120000; server == null; pause(200)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8739), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            pause(file.getName().endsWith(".zip") ? 300 : 0); // a download takes a moment
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        resetStores();
        Device.installCameras();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the catalogue loads at start: the filter panel lists it
        waitFor(() -> list(R.id.filter_list).getAdapter().getItemCount() > 0);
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

    private RecyclerView list(int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private GlView glView() {
        return (GlView) activity.findViewById(R.id.gl_view);
    }

    @Test
    public void beautyChangeRestartsTheCameraAndBackOrTapCloses() {
        // the purikura badge is shown until the switch is turned once, with the art of the country
        assertTrue(activity.findViewById(R.id.beauty_purikura_new_dot).isShown());
        View button = click(R.id.btn_beauty_slot);
        assertTrue(activity.findViewById(R.id.fragment_beauty).isShown());
        assertFalse(button.isSelected());
        click(R.id.beauty_purikura);
        assertTrue(AppPreferences.getInstance(activity).isPurikura());
        // refreshCamera restarted the camera and marked the beauty button from the settings
        assertTrue(button.isSelected());

        activity.onBackPressed();
        waitFor(() -> !activity.findViewById(R.id.fragment_beauty).isShown());
        click(R.id.btn_beauty_slot);
        assertTrue(activity.findViewById(R.id.fragment_beauty).isShown());
        long t = SystemClock.uptimeMillis();
        glView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        glView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 500, 500, 0));
        waitFor(() -> !activity.findViewById(R.id.fragment_beauty).isShown());
    }

    @Test
    public void doodleTextStickerIsSavedAppliedAndBackLeaves() {
        click(R.id.btn_texting);
        View editor = activity.findViewById(R.id.fragment_doodling_text);
        assertTrue(editor.isShown());
        DoodlingDrawView draw = (DoodlingDrawView) activity.findViewById(R.id.draw_view);
        long t = SystemClock.uptimeMillis();
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 140, 0));
        ((EditText) activity.findViewById(R.id.text_edit)).setText("Hi");
        click(R.id.ok_btn);

        File dir = new File(FileUtils.getDoodlingDir());
        waitFor(() -> !ItemStore.getInstance(activity).getItems().isEmpty());
        String id = ItemStore.getInstance(activity).getItems().get(0).id;
        assertTrue(new File(dir, dir.list()[0] + "/manifest.json").isFile());
        waitFor(() -> glView().getItems().equals(Arrays.asList(id)));
        assertEquals(activity.getString(R.string.message_saved_mysticker), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !editor.isShown());

        click(R.id.btn_texting);
        assertTrue(editor.isShown());
        activity.onBackPressed();
        waitFor(() -> !editor.isShown());
    }
}
