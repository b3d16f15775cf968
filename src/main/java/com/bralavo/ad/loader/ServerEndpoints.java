/*
 * Declares nine endpoint constants, seven computed by StringDecoder.decode and two by
 * CryptoUtils.decrypt. Each is evaluated once when the class is first initialized, and the results
 * are shared by all readers of these fields.
 */
package com.bralavo.ad.loader;

import com.bralavo.ad.util.CryptoUtils;
import com.bralavo.ad.util.StringDecoder;

public final class ServerEndpoints {

    public static final String ENDPOINT_A = StringDecoder
            .decode("");
    public static final String ENDPOINT_B = StringDecoder
            .decode("");
    public static final String ENDPOINT_C = StringDecoder
            .decode("");
    public static final String ENDPOINT_D = StringDecoder
            .decode("");
    public static final String ENDPOINT_E = StringDecoder
            .decode("");
    public static final String ENDPOINT_F = StringDecoder
            .decode("");
    public static final String ENDPOINT_G = StringDecoder
            .decode("");
    public static final String ENDPOINT_H = CryptoUtils
            .decrypt("");
    public static final String ENDPOINT_I = CryptoUtils
            .decrypt("");
}
