/*
 * Checks two rules of GeofenceModel on models parsed the way the app reads them: a geofence is
 * displayable until its expiry date passes, and a polygon parsed without coordinates takes the
 * ones set afterwards.
 */
package com.alraro.lollicam.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alraro.lollicam.location.GeofenceGeometryDeserializer;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Date;

public class GeofenceModelTest {

    /** Reads a geofence as the geofence list request and the storage do. */
    private static GeofenceModel read(String json) {
        // Gson's fromJson reads leniently, so the unquoted keys and values in these tests parse.
        return new GsonBuilder().registerTypeAdapter(GeofenceModel.Geometry.class, new GeofenceGeometryDeserializer())
                .create().fromJson(json, GeofenceModel.class);
    }

    @Test
    public void aGeofenceWithoutAnImagePopupIsDisplayableUntilItExpires() {
        GeofenceModel geofence = read("{geometry:{type:Point,coordinates:[126.978,37.5665]},properties:{geo_id:geo-cityhall}}");
        assertTrue(geofence.isDisplayable());
        // 3600000 ms is one hour: a date an hour ahead keeps the geofence displayable, and a date
        // an hour back does not.
        geofence.setExpireDate(new Date(System.currentTimeMillis() + 3600000));
        assertTrue(geofence.isDisplayable());
        geofence.setExpireDate(new Date(System.currentTimeMillis() - 3600000));
        assertFalse(geofence.isDisplayable());
    }

    @Test
    public void aPolygonWithoutCoordinatesKeepsTheFirstOneSet() {
        GeofenceModel geofence = read("{geometry:{type:Polygon},properties:{geo_id:geo-park}}");
        // Latitude comes first here, while the JSON coordinates list longitude first.
        geofence.setCoordinates(37.5665, 126.978);
        assertEquals(37.5665, geofence.getLatitude(), 0);
        assertEquals(126.978, geofence.getLongitude(), 0);
    }
}
