/*
 * Resolves the endpoint URLs the app requests and holds one shared Volley request queue. Most URL
 * getters check the same override first: when dev-mode custom URLs are enabled in AppPreferences
 * and the matching dev host is non-empty, that host plus a fixed path wins. Otherwise the zip and
 * thumbnail getters fall back to a base URL stored in preferences and then to a formatted string
 * resource, while the list getters go straight to a string resource. The request queue is built
 * lazily and reused by later calls.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ApiUrls {

    private static final String logTag = "q";
    /**
     * Created on the first getRequestQueue call and kept from then on; later calls ignore their
     * context argument.
     */
    private static RequestQueue requestQueue;
    private static RequestQueue fallbackRequestQueue;

    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // HurlStack gets no URL rewriter (null) and the TLS factory built below, which is null
            // if that build failed.
            requestQueue = Volley.newRequestQueue(context, new HurlStack(null,
                                                                         createSocketFactory()));
        }
        return requestQueue;
    }

    /**
     * Builds a TLS socket factory with no client key managers; returns null after logging when the
     * TLS algorithm is unavailable or initialisation fails.
     */
    private static SSLSocketFactory createSocketFactory() {
        SSLContext sc;
        SSLSocketFactory sslFactory = null;
        try {
            sc = SSLContext.getInstance("TLS");
            // Default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            sslFactory = sc.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(logTag, "", e);
        } catch (KeyManagementException e) {
            Log.e(logTag, "", e);
        }
        return sslFactory;
    }

    /**
     * Base URL for zip downloads as stored in preferences; getZipFileUrl treats an empty value as
     * unset.
     */
    public static String getApiServerUrl(Context context) {
        return AppPreferences.getInstance(context).getApiUrlCdnZipFile();
    }

    /**
     * Base URL for thumbnails from preferences; getThumbnailUrl treats an empty value as unset.
     */
    public static String getAssetServerUrl(Context context) {
        return AppPreferences.getInstance(context).getApiUrlCdnThumbnail();
    }

    /**
     * Category list API URL, without a query (callers append theirs)
     *
     * @param context
     * @return base url for the category list
     */
    public static String getCategoryListUrl(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Both conditions are needed: the dev flag with an empty static host falls through to the
        // string resource. A static host H gives H/api/v1/categories.
        if (appPreferences.isDevModeUrlCustomEnable()
            && !appPreferences.getDevHostnameStatic().isEmpty()) {

            return AppPreferences.getInstance(context).getDevHostnameStatic() + "/api/v1/categories";
        } else {
            return context.getString(R.string.api_get_category_list);
        }
    }

    /**
     * FloatingButtons API URL
     *
     * @param context
     * @return base url for floatingbtn
     */
    public static String getFloatingButtonsUrl(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        if (appPreferences.isDevModeUrlCustomEnable()
            && !appPreferences.getDevHostnameStatic().isEmpty()) {

            return AppPreferences.getInstance(context).getDevHostnameStatic() + "/api/v1/floatingButtons";
        } else {
            return context.getString(R.string.api_get_floatingbuttons);
        }
    }

    /**
     * URL for zip file download
     *
     * @param context
     * @param id
     * @return base url for zip file download
     */
    public static String getZipFileUrl(Context context, String id) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Zip downloads use their own dev host, separate from the static host of the list
        // endpoints.
        if (appPreferences.isDevModeUrlCustomEnable()
            && !appPreferences.getDevHostnameContentsZipfile().isEmpty()) {
            return AppPreferences.getInstance(context).getDevHostnameContentsZipfile()
                + "/" + id + "_android_enc.zip";

        }
        // Fallback order is the preference base URL, then the string resource formatted with the
        // id. With base B and id 42 the result is B/42_android_enc.zip.
        String apiServerUrl = getApiServerUrl(context);
        if (apiServerUrl.isEmpty()) {
            return context.getString(R.string.api_get_zip_file, id);
        }
        return apiServerUrl + "/" + id + "_android_enc.zip";
    }

    /**
     * Assets url used for thumbnails
     *
     * @param context
     * @param fileName
     * @param folder
     * @return url for assets(thumbnails)
     */
    public static String getThumbnailUrl(Context context, String fileName, String folder) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        if (appPreferences.isDevModeUrlCustomEnable()
            && !appPreferences.getDevHostnameContentsThumbnail().isEmpty()) {
            return AppPreferences.getInstance(context).getDevHostnameContentsThumbnail()
                + "/" + folder + "/" + fileName;
        }
        // With base B, folder f and file a.png the result is B/f/a.png; an empty base falls back
        // to the resource, formatted with folder first and file name second.
        String assetServerUrl = getAssetServerUrl(context);
        if (assetServerUrl.isEmpty()) {
            return context.getString(R.string.api_get_thumbnail, folder, fileName);
        }
        return assetServerUrl + "/" + folder + "/" + fileName;
    }

    /**
     * geofencing list url
     *
     * @param context
     * @return base url for getting geofenceList
     */
    public static String getGeofenceListUrl(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Same static-host override as the other list endpoints, but this path has no version
        // segment.
        if (appPreferences.isDevModeUrlCustomEnable()
            && !appPreferences.getDevHostnameStatic().isEmpty()) {

            return AppPreferences.getInstance(context).getDevHostnameStatic() + "/api/geo";
        } else {
            return context.getString(R.string.api_get_geofence_list);
        }
    }

    /**
     * ARGear API url
     *
     * @param context
     * @return ARGear API url
     */
    public static String getArgearApiUrl(Context context) {
        // Returns a fixed string; the context is not used and no dev-mode override applies.
        return "https://api.argear.io/api/v3/YOUR_API_KEY";
    }
}
