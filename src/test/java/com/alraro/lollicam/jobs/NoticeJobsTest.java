/*
 * Robolectric tests that start MainActivity against a local HTTP server whose JSON answers can be
 * rewritten for each test, covering server notices, the update prompt, floating banners and push
 * links. Because a response's notice and version appear only at the next launch, those tests
 * launch twice. AppPreferences survives between tests, so setUp and tearDown both reset it, and
 * launch() closes the previous activity before building a new one. settle() waits on
 * BackgroundExecutor and on AsyncTask's serial executor at once while the main looper keeps
 * running.
 */
package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.ContentServer;
import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.fragment.WebFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/**
 * Step 14: server notices, the update prompt, floating buttons and push links, against the content
 * server stand-in (stubs/server) on 127.0.0.1:8739. The notice and version info of a category list
 * response are shown at the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    /**
     * The link asserted for both the notice button and the push popup's page.
     */
    private static final String NOTICE_URL = "http://127.0.0.1:8739/notice.html";

    /**
     * One server per test, stopped in tearDown.
     */
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Device.installCameras();
        resetPreferences();
    }

    @After
    public void tearDown() throws Exception {
        // Settling twice lets work queued during the first pass finish before the server stops.
        settle();
        settle();
        if (server != null) {
            server.stop(0);
        }
        resetPreferences();
    }

    /** The preferences outlive a test: no stored notice, nothing hidden, no content synced yet. */
    private static void resetPreferences() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.clearNoticeViewModel();
        prefs.clearUpdateViewModel();
        prefs.clearHideWebNotice();
        prefs.setCategoryLastUpdatedAt(0L);
        prefs.setFloatingButtonsVersion(-1);
    }

    /** Serves stubs/server; the JSON answers with from replaced by to. */
    private void serve(final String from, final String to) throws Exception {
        // Only files ending in ".json" are rewritten. Their bytes are decoded as UTF-8, every
        // occurrence of from is replaced, and the text is encoded again; all other files are
        // served unchanged.
        server = ContentServer.start((file, bytes) -> file.getName().endsWith(".json")
                ? new String(bytes, "UTF-8").replace(from, to).getBytes("UTF-8") : bytes);
    }

    /** Starts MainActivity (closing the one before) and waits for its start-up work. */
    private MainActivity launch(Intent intent) throws Exception {
        if (controller != null) {
            // The previous activity is paused, stopped and destroyed, so only one MainActivity is
            // live.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Waits for the queued background work (start-up task, downloads) while the main looper runs. */
    private static void settle() throws InterruptedException {
        // One count per executor; each countdown runs behind the work that executor had already
        // queued.
        CountDownLatch done = new CountDownLatch(2);
        BackgroundExecutor.execute(done::countDown);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s, idling the main looper so that background tasks waiting on the
        // main thread can finish.
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs what the final background tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The floating banner's text once the banner shows. */
    private static String floatingText(MainActivity activity) throws InterruptedException {
        View banner = activity.findViewById(R.id.viewFloating);
        long end = System.currentTimeMillis() + 30000;
        // Polls up to 30 s for the banner to become VISIBLE, then asserts that it did.
        while (banner.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        return ((TextView) activity.findViewById(R.id.textViewFloatingMessage)).getText().toString();
    }

    private static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag, which lets tests assert that no dialog was
        // added.
        return fragment != null ? (AlertDialog) fragment.getDialog() : null;
    }

    @Test
    public void serverNoticeShowsOnceAndItsButtonOpensTheLink() throws Exception {
        // The first launch fetches and stores the notice, and the second shows it.
        serve("", "");
        launch(null);
        MainActivity activity = launch(null);

        AlertDialog notice = dialog(activity, "NoticeYNDialogFragment");
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(NOTICE_URL, started.getDataString());

        // a notice once shown stays hidden
        assertNull(dialog(launch(null), "NoticeYNDialogFragment"));
    }

    @Test
    public void newerServerVersionShowsTheUpdatePrompt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The installed version becomes 1.9.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        // Compared as numbers part by part, 1.10 is newer than 1.9 because 10 > 9; compared as
        // text, "1.10" would sort before "1.9".
        serve("\"version\": \"1.0\"", "\"version\": \"1.10\""); // the tenth minor release follows the ninth
        launch(null);
        MainActivity activity = launch(null);

        AlertDialog update = dialog(activity, "NoticeYNDialogFragment");
        assertTrue(update.isShowing());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The update button opens the app's own store page.
        assertEquals("market://details?id=com.alraro.lollicam", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void floatingButtonShowsOnTheCameraAndOpensItsCategory() throws Exception {
        serve("\"show_app_start\": true", "\"show_app_start\": true}, {\"id\": \"fb-more\", \"text\": \"More stickers\", "
                + "\"btn_image_url\": \"http://127.0.0.1:8739/thumbnail/floating/fb-party.png\", "
                + "\"link\": \"action://category/cat-party\", \"show_app_start\": true");
        MainActivity activity = launch(null);
        // The text view is taken before the banners change, so it can be clicked once the second
        // banner shows.
        TextView text = (TextView) activity.findViewById(R.id.textViewFloatingMessage);
        assertEquals("Party stickers", floatingText(activity));

        // closing it shows the next stacked one
        activity.findViewById(R.id.imageButtonFloatingClose).performClick();
        assertEquals("More stickers", floatingText(activity));
        // Following the category link opens the sticker panel in frag_effect.
        text.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment camera = activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        assertTrue(camera.getChildFragmentManager().findFragmentById(R.id.frag_effect).isVisible());

        // Back closes the panel: the camera's menu is back, and a finger on its shutter takes a photo
        activity.onBackPressed();
        settle();
        View shutter = activity.findViewById(R.id.shutter_btn);
        assertTrue(activity.findViewById(R.id.btn_item_slot).isShown() && shutter.isShown());
        // A finger tap, not performClick, goes through the activity's touch handling to the
        // shutter.
        Device.tap(activity, shutter);
        settle();
        assertNotNull(camera.getChildFragmentManager().findFragmentByTag("PreviewFragment"));
    }

    @Test
    public void pushLinkShowsThePopupWhoseButtonOpensThePageInTheApp() throws Exception {
        // The push link arrives as intent extras for the page URL, its link type and an event
        // name.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("KeyLink", NOTICE_URL).putExtra("KeyLinkType", "0").putExtra("KeyEvent", "push-jobs-test");
        MainActivity activity = launch(push);

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // The popup's button opens the page in an in-app WebFragment and closes the popup.
        popup.getContentView().findViewById(R.id.connecting_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof WebFragment);
        assertEquals(NOTICE_URL, shadowOf((WebView) page.getView()).getLastLoadedUrl());
        assertTrue(!popup.isShowing());
    }
}
