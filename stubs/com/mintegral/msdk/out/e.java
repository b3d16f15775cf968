// Stand-in for the Mintegral SDK's factory that the app names by its obfuscated name
// com.mintegral.msdk.out.e (MIntegralSDKFactory): a() gives the one SDK instance.
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public final class e {

    private static MIntegralSDK sdk;

    private e() {
    }

    public static synchronized MIntegralSDK a() {
        if (sdk == null) {
            sdk = new MIntegralSDK();
        }
        return sdk;
    }
}
