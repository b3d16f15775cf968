/*
 * Fetches the category list, with the notice and version info that come with it, as an ApiInfo.
 * buildUrl chooses the developer or regular query. createRequest wraps the URL in a GET string
 * request with retries. parseResponse turns the body into ApiInfo with Gson, for
 * ContentsNetworkLoader.loadCategories to compare and save.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ApiInfo;
import com.alraro.lollicam.network.request.http.CustomStringRequest;
import com.alraro.lollicam.utils.ApiUrls;

import org.json.JSONException;

public class CategoryListRequest extends BaseNetworkRequest<ApiInfo, String> {

    private Context context;
    private Gson gson;

    public CategoryListRequest(Context context) {
        this.context = context;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Date fields are read in ISO form with milliseconds; the trailing Z is matched as a
        // literal character, not parsed as a zone.
        gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    }

    @Override
    protected String buildUrl() {
        String url = null;

        if (context != null) {
            String base = ApiUrls.getCategoryListUrl(context);
            boolean isDeveloperMode = AppPreferences.getInstance(context).isContentsTestMode();
            StringBuilder sb = new StringBuilder();
            sb.append(base);

            // Developer mode replaces the normal category query entirely with ?dev=true, so none
            // of SLConfig's category query is sent.
            if (isDeveloperMode) {
                sb.append("?dev=").append("true");
            } else {
                sb.append(SLConfig.getCategoryQuery());
            }

            url = sb.toString();
        } else {
            if (SLConfig.isDebug()) SLLog.d("CategoryListRequest", "invalid context");
        }

        return url;
    }

    @Override
    protected Request<String> createRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) throws JSONException {

        CustomStringRequest strReq = new CustomStringRequest(Request.Method.GET, url, listener, errorListener);
        // Volley retries up to twice after the first try. With a 1.0 multiplier each retry's
        // timeout grows by itself, giving waits of 5000, 10000 and 20000 ms.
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
    protected ApiInfo parseResponse(String response) {
        ApiInfo json = null;
        if (response != null) {
            json = gson.fromJson(response, ApiInfo.class);
        }

        // A null body, or one Gson reads as null, gives null, which loadCategories reports as no
        // categories.
        if (json == null) {
            SLLog.e("CategoryListRequest", "response is null.");
        }

        return json;
    }

    @Override
    protected RequestQueue getRequestQueue() {
        return ApiUrls.getRequestQueue(context);
    }

    @Override
    protected String getLogTag() {
        return "CategoryListRequest";
    }
}
