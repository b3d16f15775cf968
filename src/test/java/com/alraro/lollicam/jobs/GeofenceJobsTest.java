/*
 * End-to-end Robolectric tests for location stickers. A local HTTP server started once per class
 * serves the content, ShadowLocationManager feeds fixes, and a Geocoder shadow answers every
 * lookup with a Korean address. start() resets the process state, launches MainActivity, sends a
 * first fix outside the geofence, runs the geocoder IntentService by hand and waits for the
 * geofence list and a sticker file. Each test then moves the device inside or outside and checks
 * the geo button, the toasts, the notification, the sticker panel and the camera. settle() and
 * settleUntil() alternate between the main looper and the background threads within a 30 s limit,
 * and close() clears singletons through reflection so no state passes into the next test.
 */
package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.ContentServer;
import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.fragment.ItemSlotFragment;
import com.alraro.lollicam.fragment.WebFragment;
import com.alraro.lollicam.location.GeocoderIntentService;
import com.alraro.lollicam.location.GeofenceManager;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.floating.FloatingButtonStorage;
import com.alraro.lollicam.storage.WatermarkStorage;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.GlView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Location stickers from the app's start: the content server stand-in (stubs/server) serves the
 * geofence list (City Hall, 300 m around 37.5665 N, 126.978 E), fixes come through LocationManager.
 * The test plays the host: Device hands over LocationService's binder; the test runs the started
 * geocoder IntentService and answers its Geocoder with Korea.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeofenceJobsTest.KoreaGeocoder.class)
public class GeofenceJobsTest {
    /**
     * 37.5845 - 37.5665 = 0.018 degrees of latitude, about 2 km at roughly 111 km per degree;
     * INSIDE is 0.0009 degrees, about 100 m.
     */
    private static final double OUTSIDE = 37.5845; // 2 km north
    private static final double INSIDE = 37.5674; // 100 m north
    private static HttpServer server;

    private Application app;
    private ShadowLocationManager locations;
    /**
     * Minutes of elapsed realtime given to the last fix; moveTo adds 2 before each fix, so the
     * fixes carry 2, 4, 6 minutes and so on.
     */
    private long minutes = 0;
    /**
     * Every controller this test builds, so close() can destroy each of them.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * Replaces Geocoder for the whole class. isPresent reports a geocoder, and every lookup
     * returns one address with country code KR, whatever the coordinates.
     */
    @Implements(Geocoder.class)
    public static class KoreaGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.KOREA);
            address.setCountryCode("KR");
            return Collections.singletonList(address);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Closes the app and drops its process state, so nothing of it reaches the next test. */
    @After
    public void close() throws Exception {
        // Finishes pending main-looper and background work before anything is torn down.
        settle();
        CountDownLatch downloads = new CountDownLatch(1); // the app's one download thread, free again
        // SERIAL_EXECUTOR runs its tasks one after another, so this countdown runs only once every
        // download queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(downloads::countDown);
        settleUntil(() -> downloads.getCount() == 0);
        for (ActivityController<MainActivity> controller : started) {
            controller.destroy();
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>()); // foreground again
        // Nulling each class's static "instance" field makes the next getInstance build a fresh
        // object; each class listed must have a static field with exactly that name, or
        // getDeclaredField throws and the teardown fails.
        for (Class<?> single : new Class<?>[]{AppPreferences.class, GeofenceManager.class,
                LocationProvider.class, WatermarkStorage.class, FloatingButtonStorage.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void firstFixLoadsTheGeofencesOfTheGeocodedCountry() throws Exception {
        // start() has already geocoded the first fix, so the stored locale, the stored geofence
        // and the manager's list are all filled in.
        start();
        assertEquals("KR", AppPreferences.getInstance(app).getGeoLastLocale());
        assertEquals("City Hall", GeofenceStorage.getGeofence(app, "geo-cityhall").getTitle());
        assertEquals("geo-cityhall", GeofenceManager.getInstance(app).getGeofences().get(0).getId());
    }

    @Test
    public void enteringShowsTheGeoButtonAndNamesTheGeofence() throws Exception {
        MainActivity activity = start().get();
        // The fix 100 m from City Hall falls inside the geofence and triggers the entry handling.
        moveTo(INSIDE);
        View button = activity.findViewById(R.id.geo_mode_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // A non-null animation shows that the button was animated in, not just made visible.
        assertNotNull(button.getAnimation());
        assertEquals(app.getString(R.string.geofence_entered, "City Hall"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geoButtonOffersThePlacesStickersWhileInside() throws Exception {
        MainActivity activity = start().get();
        moveTo(INSIDE);
        // The tap opens a WebFragment over the content and marks the geofence as ignored.
        tap(activity, activity.findViewById(R.id.geo_mode_button));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WebFragment);
        assertTrue(GeofenceStorage.getGeofence(app, "geo-cityhall").isIgnored());
        closePopupThenApplyAPlaceSticker(activity);
        // with the menu hidden under the open panel, the geo button keeps to the foot of the screen
        View geo = activity.findViewById(R.id.geo_mode_button);
        Rect button = new Rect(), panel = new Rect(), bar = new Rect();
        geo.getGlobalVisibleRect(button);
        activity.findViewById(R.id.frag_effect).getGlobalVisibleRect(panel);
        activity.findViewById(R.id.top_bar).getGlobalVisibleRect(bar);
        // The geo button is what a hit test at its own center finds, so no clickable view is drawn
        // above it.
        assertSame(geo, topmostClickable(activity.getWindow().getDecorView(), button.centerX(), button.centerY()));
        // Its top edge lies below both the effect panel and the top bar.
        assertTrue(button.top >= panel.bottom && button.top >= bar.bottom);

        // Leaving removes the place's category, which leaves the three other categories.
        moveTo(OUTSIDE);
        assertEquals(-1, stickerPanel(activity).indexOfCategory("geo_category"));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.item_category_list)).getAdapter().getItemCount());
        // Back closes the panel: the camera's menu is back, and its shutter takes a photo
        activity.onBackPressed();
        settle();
        assertTrue(activity.findViewById(R.id.btn_item_slot).isShown());
        // A tap on the shutter adds a PreviewFragment inside MainFragment, the sign that a photo
        // was taken.
        tap(activity, activity.findViewById(R.id.shutter_btn));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MainFragment")
                .getChildFragmentManager().findFragmentByTag("PreviewFragment"));
    }

    @Test
    public void leavingHidesTheGeoButton() throws Exception {
        MainActivity activity = start().get();
        moveTo(INSIDE);
        moveTo(OUTSIDE);
        assertEquals(View.GONE, activity.findViewById(R.id.geo_mode_button).getVisibility());
        assertEquals(app.getString(R.string.geofence_exited), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSentInTheBackgroundOffersThePlacesStickersWhileInside() throws Exception {
        ActivityController<MainActivity> controller = start();
        // Pausing and stopping puts the activity in the background.
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // With the app's own process reported as cached, the app is not in the foreground, and the
        // test then expects the entry to arrive as a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        moveTo(INSIDE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's PendingIntent carries the geofence id under "KeyDisplayGeofence".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("geo-cityhall", tap.getStringExtra("KeyDisplayGeofence"));

        // The new activity is at index 1 because start() added the first controller at index 0.
        started.add(Robolectric.buildActivity(MainActivity.class, tap).setup());
        final MainActivity activity = started.get(1).get();
        // Waits until the activity built from the notification intent has added its one-time
        // warning.
        settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("geoWarning") != null);
        assertTrue(GeofenceStorage.getGeofence(app, "geo-cityhall").isIgnored());
        // Opening from the notification also removes it.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        closePopupThenApplyAPlaceSticker(activity);

        moveTo(OUTSIDE); // the place's stickers go; a tap once left only says so
        assertEquals(-1, stickerPanel(activity).indexOfCategory("geo_category"));
        // Clears earlier toasts so the final wait can only succeed on a toast the relaunch shows.
        ShadowToast.reset();
        started.add(Robolectric.buildActivity(MainActivity.class, tap).setup());
        settleUntil(() -> app.getString(R.string.geofence_exited).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Starts the app with a fresh process state, LocationService bound, at a first fix 2 km from
     * City Hall; returns once its geocoded geofence list is set up and the place's stickers are
     * fetched.
     */
    private ActivityController<MainActivity> start() throws Exception {
        close(); // state left by earlier tests
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so that location updates can be requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is enabled, matching the provider moveTo uses for every fix.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Device.installCameras();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        settle();
        moveTo(OUTSIDE);
        Intent geocoding; // what started after the binding
        // getNextStartedService removes each service intent it returns, in start order, so the
        // loop discards the services started before the geocoder's.
        do {
            geocoding = shadowOf(app).getNextStartedService();
        } while (!geocoding.getComponent().getClassName().equals(GeocoderIntentService.class.getName()));
        // Robolectric does not run started services by itself, so the test creates the service and
        // hands it the captured intent with flags 0 and start id 1.
        Robolectric.buildIntentService(GeocoderIntentService.class, geocoding).create().startCommand(0, 1);
        // Waits for the geocoded country's geofence list to load.
        settleUntil(() -> !GeofenceManager.getInstance(app).getGeofences().isEmpty());
        // Waits until the place's sticker sprite is on disk, the sign that the place's stickers
        // have been fetched.
        settleUntil(() -> new File(FileUtils.getContentsDir() + "st-pin/sprite/000000.png").isFile());
        return controller;
    }

    private void moveTo(double latitude) throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        // The longitude is fixed at the geofence center's, so only the latitude decides inside or
        // outside.
        fix.setLongitude(126.978);
        // The first call gives 2 minutes, that is 120,000,000,000 ns of elapsed realtime.
        fix.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(minutes += 2)); // past the minimum time
        locations.simulateLocation(fix);
        settle();
    }

    /**
     * The sticker panel is MainFragment's child fragment in the frag_effect container.
     */
    private static ItemSlotFragment stickerPanel(MainActivity activity) {
        return (ItemSlotFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment")
                .getChildFragmentManager().findFragmentById(R.id.frag_effect);
    }

    /**
     * OK on the one-time warning and Back off the place's popup bare the sticker panel: it is on the
     * place's category (after History and the catalogue's two), which holds its two stickers; a tap
     * on the first puts it on the camera.
     */
    private static void closePopupThenApplyAPlaceSticker(MainActivity activity) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back closes the place's web popup and uncovers the sticker panel.
        activity.onBackPressed();
        settle();
        assertEquals(3, stickerPanel(activity).indexOfCategory("geo_category"));
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.item_category_list);
        // Category 3's selected mark is shown, so the panel has switched to the place's category.
        assertTrue(categories.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.slot_item_selected).isShown());
        RecyclerView stickers = (RecyclerView) activity.findViewById(R.id.item_grid);
        assertEquals(2, stickers.getAdapter().getItemCount());
        assertEquals("City Hall", ((TextView) stickers.getChildAt(0).findViewById(R.id.slot_item_name)).getText());
        assertEquals("Pin", ((TextView) stickers.getChildAt(1).findViewById(R.id.slot_item_name)).getText());
        // Tapping the first sticker, "City Hall", should leave exactly "st-hall" on the camera
        // view.
        tap(activity, stickers.getChildAt(0));
        GlView camera = (GlView) activity.findViewById(R.id.gl_view);
        settleUntil(() -> camera.getItems().equals(Collections.singletonList("st-hall")));
    }

    /** A finger's tap on a view, then what it started. */
    private static void tap(MainActivity activity, View view) throws Exception {
        Device.tap(activity, view);
        settle();
    }

    /** The last drawn clickable view, shown, whose shown part holds the window's point x, y. */
    private static View topmostClickable(View view, int x, int y) {
        // Depth-first search. A view that is not shown, or whose visible part misses the point,
        // returns null together with its whole subtree.
        Rect shown = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown) || !shown.contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            // Children are walked from last to first because later children draw above earlier
            // ones, so the first hit is the topmost.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View top = topmostClickable(((ViewGroup) view).getChildAt(i), x, y);
                if (top != null) {
                    return top;
                }
            }
        }
        // Reached when no child gave a hit; a non-clickable group returns null here, so the search
        // goes on with the siblings below it.
        return view.isClickable() ? view : null;
    }

    /** Runs what the main looper (animations included) and the background executor hold. */
    private static void settle() throws Exception {
        // Three rounds give chains of work that pass between the executor and the main looper more
        // than one pass to complete.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The countdown task is queued behind whatever the executor already holds.
            BackgroundExecutor.execute(done::countDown);
            settleUntil(() -> done.getCount() == 0);
            // One second of looper time also runs delayed posts and animation frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static void settleUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 30 s, idling the main looper each time so that main-thread
        // steps of background work can proceed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more after the loop, so a timeout fails the test here.
        assertTrue(condition.call());
    }
}
