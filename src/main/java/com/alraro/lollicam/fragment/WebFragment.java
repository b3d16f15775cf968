package com.alraro.lollicam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

/**
 * A full-screen web page for a URL (the geofence image popup, the page of a push). The host puts it over the content
 * view with a back stack entry named TAG, so Back returns to the camera.
 */
public class WebFragment extends BaseFragment {
    public static final String TAG = "WebFragment";

    private static final String KEY_ID = "KeyId";
    private static final String KEY_URL = "KeyUrl";

    /** id names what the page belongs to (a geofence id, a push message id); url is the page shown. */
    public static WebFragment newInstance(String id, String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ID, id);
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /** The page to show, from the arguments. */
    protected String getUrl() {
        return getArguments().getString(KEY_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        // Links open inside this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getUrl();
        if (SLConfig.isDebug()) {
            SLLog.d(getClass().getSimpleName(), "load " + url + " " + getArguments());
        }
        webView.loadUrl(url);
        return webView;
    }
}
