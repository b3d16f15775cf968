// Stand-in for the bralavo ad SDK's string decoder, not the SDK: decodes nothing, returns its input
// as it is.
package com.bralavo.ad.util;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String value) {
        return value;
    }
}
