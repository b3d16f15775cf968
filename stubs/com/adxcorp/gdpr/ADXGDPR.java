// Stand-in for ADX's GDPR consent helper (com.adxcorp.gdpr), not the SDK: no consent was ever asked
// here, so the stored result is always ADXConsentStateUnknown.
package com.adxcorp.gdpr;

import android.content.Context;

public final class ADXGDPR {

    public enum ADXConsentState {
        ADXConsentStateUnknown,
        ADXConsentStateDenied
    }

    private ADXGDPR() {
    }

    /** The stored consent state, as its ordinal. */
    public static int getResultGDPR(Context context) {
        return ADXConsentState.ADXConsentStateUnknown.ordinal();
    }
}
