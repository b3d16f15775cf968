/*
 * Fetches the floating-button configuration for ContentsNetworkLoader.loadFloatingButtons. The URL
 * carries SLConfig's API query and the device's UTC offset, plus a dev mode flag when contents
 * test mode was on at construction. The GET request sends the app info header and retries twice.
 * The JSON body becomes a FloatingButtonResponse whether its status is success or failure; the
 * status is only logged.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.FloatingButtonResponse;
import com.alraro.lollicam.network.request.http.CustomStringRequest;
import com.alraro.lollicam.utils.ApiUrls;
import com.alraro.lollicam.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class FloatingButtonsRequest extends BaseNetworkRequest<FloatingButtonResponse, String> {
    /**
     * Read once in the constructor, so a test-mode change affects only request objects made after
     * it.
     */
    private boolean devMode;

    private Context context;
    private Gson gson;

    public FloatingButtonsRequest(Context context) {
        this.context = context;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        devMode = AppPreferences.getInstance(context).isContentsTestMode();
    }

    @Override
    protected String buildUrl() {
        String url = null;

        if (context != null) {
            StringBuilder sb = new StringBuilder();
            // The URL is built in this order: base URL, SLConfig's API query, the UTC offset, then
            // mode=dev_2 in dev mode.
            sb.append(ApiUrls.getFloatingButtonsUrl(context));
            sb.append(SLConfig.getApiQuery());
            sb.append("&UTC=");
            sb.append(DeviceUtils.getUtcOffset());

            if (devMode) {
                sb.append("&mode=").append("dev_2");
            }

            url = sb.toString();
        } else {
            if (SLConfig.isDebug()) SLLog.d("FloatingButtonsRequest", "invalid context");
        }
        return url;
    }

    @Override
    protected Request<String> createRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {

        CustomStringRequest strReq = new CustomStringRequest(Request.Method.GET, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("appInfo", SLConfig.getAppInfo(context) + "");
                return params;
            }
        };

        // Same policy as the category request: two retries, with timeouts of 5000, 10000 and 20000
        // ms.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                2,
                1.0F
        );

        strReq.setRetryPolicy(retryPolicy);
        setTimeout(20000);
        return strReq;
    }

    @Override
    protected FloatingButtonResponse parseResponse(String response) {
        FloatingButtonResponse json = null;
        if (response != null) {
            json = gson.fromJson(response, FloatingButtonResponse.class);
        }

        // 정상적인 상태인지 확인한다.
        if (json != null) {
            // A failed status is only logged and the object is still returned; loadFloatingButtons
            // decides by whether it holds a config.
            if (json.isSuccess()) {
                if (SLConfig.isDebug()) SLLog.d("FloatingButtonsRequest", "response status is success. msg=" + json.getMessage());
            } else {
                if (SLConfig.isDebug()) SLLog.e("FloatingButtonsRequest", "response status is fail. msg=" + json.getMessage());
            }
        } else {
            if (SLConfig.isDebug()) SLLog.e("FloatingButtonsRequest", "response is null.");
        }

        return json;
    }

    @Override
    protected RequestQueue getRequestQueue() {
        return ApiUrls.getRequestQueue(context);
    }

    @Override
    protected String getLogTag() {
        return "FloatingButtonsRequest";
    }
}
