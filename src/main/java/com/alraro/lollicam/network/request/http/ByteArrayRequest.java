/*
 * Volley request that hands the response body to its listener unparsed, wrapped in a ByteResponse,
 * for callers that need raw bytes.
 */
package com.alraro.lollicam.network.request.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Delivers the response body as it came, as bytes (item zips, watermark files).
 */
public class ByteArrayRequest extends Request<ByteResponse> {

    private final Response.Listener<ByteResponse> listener;

    public ByteArrayRequest(int method, String url, Response.Listener<ByteResponse> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<ByteResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache entry comes from the response headers through HttpHeaderParser, so the queue's
        // cache follows the server's caching headers.
        return Response.success(new ByteResponse(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(ByteResponse response) {
        // Runs on the queue's delivery thread; with a RequestFuture as listener, as
        // BaseNetworkRequest passes, this completes the waiting execute.
        listener.onResponse(response);
    }
}
