/*
 * Drives LocationService under Robolectric with simulated LocationManager fixes and checks what
 * its listeners receive. Each test sets up the service and calls settle() so that the main looper
 * and BackgroundExecutor run what is queued. It then feeds fixes or calls the service directly,
 * recording callbacks in events. One test stores a geofence first and expects one enter and one
 * exit. One blocks a listener mid-delivery while another binds. One destroys the service and
 * expects no fixes. dropSingletons clears the shared static instances after each test.
 */
package com.alraro.lollicam.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Synchronized because listener callbacks may add to it from a thread other than the one
     * asserting on it; JUnit builds a new instance per test, so each test starts with it empty.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** The next test's service gets its own geofence manager and provider, not this one's. */
    @After
    public void dropSingletons() throws Exception {
        // Drains queued main-looper and executor work first, so tasks the test started finish
        // before the instances they may use are dropped.
        settle();
        // ReflectionHelpers writes the private static field directly; nulling it leaves no
        // instance behind for the next test.
        ReflectionHelpers.setStaticField(GeofenceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
    }

    @Test
    public void reportsEnterAndExitOfAStoredGeofenceFromLocationManagerFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = networkLocations();

        // as the geofence list request reads it from the server: 300 m around 37.5665 N, 126.978 E
        GeofenceModel cityHall = new GsonBuilder()
                .registerTypeAdapter(GeofenceModel.Geometry.class, new GeofenceGeometryDeserializer()).create()
                .fromJson("{geometry:{type:Point,coordinates:[126.978,37.5665]},"
                        + "properties:{geo_id:geo-cityhall,radius:300,geo_isValid:true}}", GeofenceModel.class);
        // Stored before the service is set up, so the geofence is already saved when the service
        // starts and can be checked against the fixes below.
        GeofenceStorage.saveGeofences(app, new ArrayList<>(Collections.singletonList(cityHall)));

        LocationService service = Robolectric.setupService(LocationService.class);
        // Each callback records a tagged string, so the final assertion checks both kind and
        // order; updates to the geofence list are not recorded.
        service.addGeofenceListener(new LocationService.GeofenceListener() {
            public void onEnterGeofence(String id) { events.add("enter " + id); }
            public void onDwellGeofence(String id) { events.add("dwell " + id); }
            public void onExitGeofence(String id) { events.add("exit " + id); }
            public void onGeofencesUpdated() { }
        });
        settle(); // setup, then the failed Play services connection moves updates to LocationManager

        // 2 km north, at the centre, 100 m away (inside), 1 km away (outside)
        long minutes = 0;
        // Worked distances, with one degree of latitude about 111 km: 37.5845 is 0.018 degrees
        // (about 2 km) north of the centre, 37.5674 is 0.0009 (about 100 m), and 37.5755 is 0.009
        // (about 1 km). The path is therefore outside, inside, inside, outside of the 300 m
        // radius.
        for (double latitude : new double[]{37.5845, 37.5665, 37.5674, 37.5755}) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(126.978);
            // minutes becomes 2, 4, 6 and 8 before each fix, so consecutive fixes are two minutes
            // apart in elapsed realtime.
            fix.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(minutes += 2)); // past the minimum time
            locations.simulateLocation(fix);
            // Each fix is fully handled before the next is simulated, which keeps events in fix
            // order.
            settle();
        }

        // The second inside fix adds no second enter, and no dwell is reported across these four
        // fixes.
        assertEquals(Arrays.asList("enter geo-cityhall", "exit geo-cityhall"), events);
    }

    @Test
    public void aListenerBoundWhileAFixIsDeliveredLeavesTheOtherListenersTheirFix() throws Exception {
        LocationService service = Robolectric.setupService(LocationService.class);
        settle();
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // delivering signals that the first listener holds the fix, bound keeps it there until the
        // test has added another listener, and second signals that the second listener got the
        // fix.
        final CountDownLatch delivering = new CountDownLatch(1), bound = new CountDownLatch(1), second = new CountDownLatch(1);
        service.addLocationListener(location -> {
            // Compared by identity, so only this exact Location object drives the latches, not any
            // fix from setup.
            if (location == fix) {
                delivering.countDown();
                try {
                    bound.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        service.addLocationListener(location -> {
            if (location == fix) second.countDown();
        });

        service.onLocationChanged(fix);
        assertTrue(delivering.await(5, TimeUnit.SECONDS));
        // Binds while the first listener is still blocked inside delivery of fix; the await below
        // then requires that the second listener is still called.
        service.addLocationListener(location -> { }); // another screen binds meanwhile
        bound.countDown();
        // await returns false after 5 s without a count, which fails the test.
        assertTrue(second.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aDestroyedServiceGetsNoFixesAfterItsConnectionFailedTwice() throws Exception {
        ShadowLocationManager locations = networkLocations();
        // Created but not started; it is later torn down through the same controller with
        // destroy().
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create();
        LocationService service = controller.get();
        service.addLocationListener(location -> events.add("fix"));
        settle(); // the connection fails: LocationManager updates
        // A second connection attempt, made explicitly after the first one failed.
        service.connectGoogleApi();
        settle(); // and fails again

        controller.destroy();
        // Drops any fixes received before destroy, so only deliveries afterwards count.
        events.clear();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // Two minutes of elapsed realtime, as for the first fix in the geofence test.
        fix.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(2));
        locations.simulateLocation(fix);
        settle();
        assertEquals(Collections.emptyList(), events);
    }

    /** Location permission granted, and the network provider on. */
    private static ShadowLocationManager networkLocations() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both fine and coarse permissions and enables the network provider; the returned
        // shadow lets a test push fixes with simulateLocation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locations;
    }

    /** Runs what the main looper and the background executor hold, until both are idle. */
    private static void settle() throws InterruptedException {
        // Runs three rounds, because work run on one side can queue more on the other. Each round
        // idles the main looper, then waits until the executor reaches a no-op task.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final CountDownLatch done = new CountDownLatch(1);
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // The await result is not checked, so a round ends after 5 s even if the no-op never
            // runs.
            done.await(5, TimeUnit.SECONDS);
        }
    }
}
