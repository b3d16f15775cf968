/*
 * Downloads one sticker item's file as raw bytes. create builds it from a StickerInfo, and
 * buildUrl takes the download address from the item and derives a file name from it. The GET
 * request sends the app info header and allows one retry. parseResponse pairs the bytes with that
 * file name in an ItemFile, so buildUrl must run before parsing for the name to be set.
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
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ItemFile;
import com.alraro.lollicam.network.request.http.ByteArrayRequest;
import com.alraro.lollicam.network.request.http.ByteResponse;
import com.alraro.lollicam.utils.ApiUrls;

import java.util.HashMap;
import java.util.Map;

public class ItemFileRequest extends BaseNetworkRequest<ItemFile, ByteResponse> {
    private String itemId;
    private StickerInfo item;

    private String fileName;
    private Context context;

    /**
     * Private, so instances are made through create.
     */
    private ItemFileRequest(Context context, StickerInfo item) {
        this.context = context;
        this.item = item;
        // A null item leaves itemId null, which makes buildUrl log and return null.
        this.itemId = item != null ? item.id : null;
    }

    public static ItemFileRequest create(Context context, StickerInfo item) {
        return new ItemFileRequest(context, item);
    }

    @Override
    protected String buildUrl() {
        String url = null;

        if (context != null && itemId != null) {
            if (item != null) {
                // The item's group value is used as the download URL.
                url = item.group;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(ApiUrls.getZipFileUrl(context, itemId));
                sb.append(SLConfig.getApiQuery());
                url = sb.toString();
            }

            // fileName is set here as a side effect and read by parseResponse, so it stays null if
            // no URL was built.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            fileName = URLUtil.guessFileName(url, null, extension);

        } else {
            if (SLConfig.isDebug())
                SLLog.e("ItemFileRequest", "invalid param " + context + " " + itemId);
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
                params.put("appInfo", SLConfig.getAppInfo(context) + "");
                return params;
            }
        };

        // One retry, with timeouts of 10000 then 20000 ms under the 1.0 backoff multiplier.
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
        ItemFile itemFile = null;
        if (response != null) {
            // The body bytes are wrapped as they are, with no check of their content.
            itemFile = new ItemFile(response.getData(), fileName);
        }
        return itemFile;
    }

    @Override
    protected RequestQueue getRequestQueue() {
        return ApiUrls.getRequestQueue(context);
    }

    @Override
    protected String getLogTag() {
        return "ItemFileRequest";
    }
}
