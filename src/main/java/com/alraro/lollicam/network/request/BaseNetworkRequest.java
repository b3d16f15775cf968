package com.alraro.lollicam.network.request;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.network.NetworkException;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import org.json.JSONException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A server request run to its end on the calling thread: T is the parsed result, R what Volley
 * delivers. Must not run on the thread the queue delivers on (the main thread for the app's queue).
 */
public abstract class BaseNetworkRequest<T, R> {

    /** How long execute waits for the response, in milliseconds; set by createRequest. */
    private int timeout = 20000;

    protected abstract String buildUrl();

    protected abstract Request<R> createRequest(String url, Response.Listener<R> listener,
            Response.ErrorListener errorListener) throws JSONException;

    protected abstract T parseResponse(R response);

    protected abstract RequestQueue getRequestQueue();

    protected abstract String getLogTag();

    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Sends the request on the shared queue and waits for it. Returns parseResponse of the
     * response, which may be null; throws NetworkException when no response came.
     */
    public T execute() throws NetworkException {
        String url = buildUrl();
        if (SLConfig.isDebug()) SLLog.d(getLogTag(), "request " + url);

        RequestFuture<R> future = RequestFuture.newFuture();
        Request<R> request;
        try {
            request = createRequest(url, future, future);
        } catch (JSONException e) {
            throw new NetworkException("request not created: " + url, e);
        }
        future.setRequest(request);
        getRequestQueue().add(request);

        R response;
        try {
            response = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            request.cancel();
            Thread.currentThread().interrupt();
            throw new NetworkException("interrupted: " + url, e);
        } catch (ExecutionException e) {
            throw new NetworkException("failed: " + url, e.getCause());
        } catch (TimeoutException e) {
            request.cancel();
            throw new NetworkException("timed out: " + url, e);
        }
        return parseResponse(response);
    }
}
