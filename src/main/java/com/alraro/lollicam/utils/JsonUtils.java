package com.alraro.lollicam.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's JSON helper (Gson): objects, lists and coordinate arrays to JSON text and back.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /**
     * JSON text of value, following its @SerializedName names: a list gives an array, a
     * double[] {127.0, 37.5} gives [127.0,37.5], null gives null.
     */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** The object of type in json; null for null or empty text. */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /** A mutable list of the array in json; an empty list for null or empty text. */
    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        List<T> list = GSON.fromJson(json, TypeToken.getParameterized(ArrayList.class, type).getType());
        return list != null ? list : new ArrayList<T>();
    }
}
