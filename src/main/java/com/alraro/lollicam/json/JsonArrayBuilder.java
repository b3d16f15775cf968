package com.alraro.lollicam.json;

import org.json.JSONArray;

/**
 * Collects values into a JSON array. A JSONObject or JSONArray is added as a nested value, a
 * String as a JSON string.
 */
public class JsonArrayBuilder {

    private final JSONArray array = new JSONArray();

    public JsonArrayBuilder add(Object value) {
        array.put(value);
        return this;
    }

    /** The array as JSON text, e.g. [{"a":1},"b"]; "[]" when nothing was added. */
    @Override
    public String toString() {
        return array.toString();
    }
}
