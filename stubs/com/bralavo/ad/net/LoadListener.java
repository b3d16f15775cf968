// Stand-in for the bralavo ad SDK's request callbacks.
package com.bralavo.ad.net;

public interface LoadListener {
    void onStart();

    void onLoadError(String msg);

    void onLoadFinish(int errorCode, Object result);

    void onCancel();
}
