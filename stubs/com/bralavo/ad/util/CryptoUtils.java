// Stand-in for the bralavo ad SDK's hidden-value helper, not the SDK: decodes nothing. decrypt and
// hash return their input as it is (so the hidden values stay as the encoded text in the source).
package com.bralavo.ad.util;

public final class CryptoUtils {

    private CryptoUtils() {
    }

    public static String decrypt(String value) {
        return value;
    }

    public static String hash(String value) {
        return value;
    }
}
