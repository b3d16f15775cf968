// Stand-in for the bralavo ad SDK's ad request, not the SDK: the ad server is not rebuilt (its
// address is not in the repo), so execute sends nothing and reports a load error at once.
package com.bralavo.ad.net;

import java.util.Map;

public class HttpRequest {

    public static final String NO_AD_SERVER = "no ad server: bralavo ad SDK stand-in";

    public HttpRequest(Map<String, Object> params) {
    }

    public void setSpecialFormat() {
    }

    /** threadMode: 2 when called on the main thread, 1 otherwise. */
    public void execute(LoadListener listener, int threadMode) {
        listener.onStart();
        listener.onLoadError(NO_AD_SERVER);
    }
}
