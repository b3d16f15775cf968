package com.alraro.lollicam.storage.geofence;

import android.content.Context;
import android.text.TextUtils;

import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.GeofenceGeometryDeserializer;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.storage.WatermarkStorage;
import com.alraro.lollicam.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The geofences of the last sync, with the ids the user chose to ignore and those already
 * notified. Kept as JSON in geofences.json in the app's files folder.
 */
public class GeofenceStorage {
    private static final String TAG = "GeofenceStorage";
    private static final String FILE_NAME = "geofences.json";

    /**
     * Same date format as the server's (GeofenceListRequest); a geometry is written as its own
     * class (point or polygon) and read back by its shape type.
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .registerTypeAdapter(GeofenceModel.Geometry.class, new GeofenceGeometryDeserializer())
            .registerTypeAdapter(GeofenceModel.Geometry.class, new JsonSerializer<GeofenceModel.Geometry>() {
                @Override
                public JsonElement serialize(GeofenceModel.Geometry geometry, Type type, JsonSerializationContext context) {
                    return context.serialize(geometry, geometry.getClass());
                }
            })
            .create();

    private static class Stored {
        @SerializedName("geofences")
        ArrayList<GeofenceModel> geofences = new ArrayList<>();
        @SerializedName("ignored")
        LinkedHashSet<String> ignored = new LinkedHashSet<>();
        @SerializedName("notified")
        LinkedHashSet<String> notified = new LinkedHashSet<>();
    }

    private GeofenceStorage() {
    }

    /**
     * Replaces the stored geofences. Ignored and notified marks stay for the ids still present.
     * Their contents typed "watermark" go to WatermarkStorage.
     */
    public static synchronized void saveGeofences(Context context, ArrayList<GeofenceModel> geofences) {
        Stored stored = load(context);
        Stored updated = new Stored();
        updated.geofences = new ArrayList<>(geofences);
        List<ContentItem> watermarks = new ArrayList<>();
        for (GeofenceModel geofence : geofences) {
            if (stored.ignored.contains(geofence.getId())) {
                updated.ignored.add(geofence.getId());
            }
            if (stored.notified.contains(geofence.getId())) {
                updated.notified.add(geofence.getId());
            }
            addWatermarks(watermarks, geofence.getItems());
            addWatermarks(watermarks, geofence.getWatermarks());
        }
        save(context, updated);
        WatermarkStorage.getInstance(context).saveWatermarks(watermarks);
    }

    /** The stored geofence with this id, or null. */
    public static synchronized GeofenceModel getGeofence(Context context, String id) {
        for (GeofenceModel geofence : load(context).geofences) {
            if (TextUtils.equals(geofence.getId(), id)) {
                return geofence;
            }
        }
        return null;
    }

    /** All stored geofences, in the order of the last sync. */
    public static synchronized ArrayList<GeofenceModel> getGeofences(Context context) {
        return load(context).geofences;
    }

    public static synchronized void markIgnored(Context context, String id) {
        Stored stored = load(context);
        if (stored.ignored.add(id)) {
            save(context, stored);
        }
    }

    public static synchronized void setNotified(Context context, String id) {
        Stored stored = load(context);
        if (stored.notified.add(id)) {
            save(context, stored);
        }
    }

    private static void addWatermarks(List<ContentItem> watermarks, List<ContentItem> items) {
        if (items != null) {
            for (ContentItem item : items) {
                if (TextUtils.equals(item.getItemType(), "watermark")) {
                    watermarks.add(item);
                }
            }
        }
    }

    private static Stored load(Context context) {
        Stored stored = null;
        try {
            stored = GSON.fromJson(FileUtils.readFromFile(new File(context.getFilesDir(), FILE_NAME)), Stored.class);
        } catch (RuntimeException e) {
            SLLog.e(TAG, "geofences not readable: " + e);
        }
        if (stored == null) {
            return new Stored();
        }
        // A model's ignored flag is not written with it: it is the stored mark.
        for (GeofenceModel geofence : stored.geofences) {
            geofence.setIgnored(stored.ignored.contains(geofence.getId()));
        }
        return stored;
    }

    private static void save(Context context, Stored stored) {
        if (!FileUtils.writeToFile(GSON.toJson(stored), new File(context.getFilesDir(), FILE_NAME))) {
            SLLog.e(TAG, "geofences not saved");
        }
    }
}
