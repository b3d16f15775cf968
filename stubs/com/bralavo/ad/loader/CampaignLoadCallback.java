// Stand-in for the bralavo ad SDK's load callback: AdLoader reports an ad response or a failure.
package com.bralavo.ad.loader;

import com.bralavo.ad.model.AdResponse;

public interface CampaignLoadCallback {
    void onSuccess(AdResponse response);

    void onFailure(String msg);
}
