/*
 * Fetches the geofence set for a country as a GeofenceSync. buildUrl adds SLConfig's API query and
 * a reverseGeocode country, falling back to the device locale. The GET request sends the current
 * latitude and longitude as headers. parseResponse reads the JSON with Gson, using a custom
 * deserializer for geofence geometry, and keeps the sync only when the status is success.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;
import android.location.Location;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.GeofenceGeometryDeserializer;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.GeofenceSync;
import com.alraro.lollicam.network.request.http.CustomJsonObjectRequest;
import com.alraro.lollicam.network.response.GeofenceListResponse;
import com.alraro.lollicam.utils.ApiUrls;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GeofenceListRequest extends BaseNetworkRequest<GeofenceSync, JSONObject> {

    private Context context;
    private Gson gson;

    private String countryCode;

    public GeofenceListRequest(Context context, String countryCode) {
        this.context = context;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // GeofenceModel.Geometry values go through GeofenceGeometryDeserializer instead of Gson's
        // default field mapping.
        gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .registerTypeAdapter(GeofenceModel.Geometry.class, new GeofenceGeometryDeserializer())
                .create();

        this.countryCode = countryCode;
    }

    @Override
    protected String buildUrl() {
        String url = null;

        if (context != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(ApiUrls.getGeofenceListUrl(context));
            sb.append(SLConfig.getApiQuery());

            sb.append("&reverseGeocode=");
            String country = Locale.getDefault().getCountry().toUpperCase();
            // Uses countryCode when it is non-null and non-empty; otherwise the default locale's
            // country in upper case, so null under a Korean locale sends KR.
            sb.append(countryCode != null && !countryCode.isEmpty() ? countryCode : country);

            url = sb.toString();

        } else {
            if (SLConfig.isDebug()) SLLog.d("GeofenceListRequest", "invalid context");
        }

        if (SLConfig.isDebug()) SLLog.d("GeofenceListRequest", "url=" + url);
        return url;
    }

    @Override
    protected Request<JSONObject> createRequest(String url, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        CustomJsonObjectRequest jsonReq = new CustomJsonObjectRequest(Request.Method.GET, url,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The location is read whenever Volley asks for headers, not when the request is
                // built, so each attempt sends the position known at that time.
                Location currentLocation = LocationProvider.getInstance(context).getLocation();
                params.put("lol-latitude", String.valueOf(currentLocation.getLatitude()));
                params.put("lol-longitude", String.valueOf(currentLocation.getLongitude()));
                return params;
            }
        };
        // Two retries, with timeouts of 5000, 10000 and 20000 ms under Volley's backoff.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                2,
                1.0F
        );

        jsonReq.setRetryPolicy(retryPolicy);
        setTimeout(20000);
        return jsonReq;
    }

    @Override
    protected GeofenceSync parseResponse(JSONObject response) {
        GeofenceListResponse json = null;
        if (response != null) {
            // The JSONObject is turned back into text for Gson, so the body is parsed twice.
            json = gson.fromJson(response.toString(), GeofenceListResponse.class);
        }

        GeofenceSync geofenceSync = null;
        if (json != null) {
            // Unlike FloatingButtonsRequest, a failed status returns null here, which
            // loadGeoStickers treats like a network error.
            if (json.isSuccess()) {
                if (SLConfig.isDebug())
                    SLLog.d("GeofenceListRequest", "geo-mode: response status is success. msg=" + json.getMessage());
                geofenceSync = json.getGeofenceSync();
            } else {
                if (SLConfig.isDebug())
                    SLLog.e("GeofenceListRequest", "geo-mode: response status is fail. msg=" + json.getMessage());
            }
        } else {
            if (SLConfig.isDebug()) SLLog.e("GeofenceListRequest", "geo-mode: response is null.");
        }
        return geofenceSync;
    }

    @Override
    protected RequestQueue getRequestQueue() {
        return ApiUrls.getRequestQueue(context);
    }

    @Override
    protected String getLogTag() {
        return "GeofenceListRequest";
    }
}
