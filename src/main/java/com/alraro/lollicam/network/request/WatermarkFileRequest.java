/*
 * Downloads a watermark file from a URL given by the caller. buildUrl returns that URL unchanged
 * and derives a file name from it. createRequest sends a GET with the app info header and one
 * retry. parseResponse pairs the returned bytes with the derived name in an ItemFile.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ItemFile;
import com.alraro.lollicam.network.request.http.ByteArrayRequest;
import com.alraro.lollicam.network.request.http.ByteResponse;
import com.alraro.lollicam.utils.ApiUrls;

import java.util.HashMap;
import java.util.Map;

public class WatermarkFileRequest extends BaseNetworkRequest<ItemFile, ByteResponse> {
    private String url;
    private Context context;

    private String fileName;

    /**
     * The URL is used exactly as given; only a file name is derived from it later.
     */
    public WatermarkFileRequest(Context context, String url) {
        if (SLConfig.isDebug()) {
            SLLog.d("WatermarkFileRequest", "url=" + url);
        }
        this.url = url;
        this.context = context;
    }

    @Override
    protected String buildUrl() {
        // A null URL is returned as null, with fileName left unset.
        if (url != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            fileName = URLUtil.guessFileName(url, null, extension);
        } else {
            if (SLConfig.isDebug()) SLLog.e("WatermarkFileRequest", "invalid url.");
        }

        return url;
    }

    @Override
    protected Request<ByteResponse> createRequest(String url, Response.Listener<ByteResponse> listener,
            Response.ErrorListener errorListener) {
        ByteArrayRequest byteArrReq = new ByteArrayRequest(Request.Method.GET, url,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // A null app info becomes the text "null" through the concatenation.
                params.put("appInfo", SLConfig.getAppInfo(context) + "");
                return params;
            }
        };

        // One retry, with timeouts of 10000 then 20000 ms under the 1.0 multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                10000,
                1,
                1.0F
        );

        byteArrReq.setRetryPolicy(retryPolicy);
        setTimeout(20000);
        return byteArrReq;
    }

    @Override
    protected ItemFile parseResponse(ByteResponse response) {
        ItemFile watermarkFile = null;
        if (response != null) {
            // The bytes are wrapped unchecked, and fileName is null unless buildUrl ran with a
            // URL.
            watermarkFile = new ItemFile(response.getData(), fileName);
        }
        return watermarkFile;
    }

    @Override
    protected RequestQueue getRequestQueue() {
        return ApiUrls.getRequestQueue(context);
    }

    @Override
    protected String getLogTag() {
        return "WatermarkFileRequest";
    }
}
