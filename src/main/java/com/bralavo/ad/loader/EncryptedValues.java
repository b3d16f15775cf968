/*
 * Holds seven string constants, each produced by CryptoUtils.decrypt from a fixed encoded literal
 * when the class is first initialized. The values are computed once and shared by all readers. An
 * exception from decrypt would surface as a failure to initialize the class, and any change to a
 * literal changes the value it yields.
 */
package com.bralavo.ad.loader;

import com.bralavo.ad.util.CryptoUtils;

public final class EncryptedValues {

    public static final String ENCODED_A = CryptoUtils
            .decrypt("shmErZmYCmbEn629+AAgceLpYsLkiCkkPHCL75rpOaGPxRKZxkyUPRWA6X8d 5DEp");

    public static final String ENCODED_B = CryptoUtils
            .decrypt("shmErZmYCmbEn629+AAgceLpYsLkiCkkPHCL75rpOaGaeBwMPNA8KqC6aUcQ gyEl");

    public static final String ENCODED_C = CryptoUtils
            .decrypt("5NPInwumQR4KG2mnUwZvFRkV0y4D7vm+5LlIfAVNdQQG4RokZO8Fo26nj5nX kGG6");

    public static final String ENCODED_D = CryptoUtils
            .decrypt("Y1KiW1+HHdwm9O4NsGgnMb318mkpHuaGAkPsp0CHngaWZYggDN+AxHKWjj39 9vEI");

    public static final String ENCODED_E = CryptoUtils
            .decrypt("f09pUK5xPtzqDQt8jwPAVLR7WPrwtV6shfEA6r0tjMw=");

    public static final String ENCODED_F = CryptoUtils
            .decrypt("cpwgrApifrZ0uGpG6httU+nhujiH2LE1qtHKrHe9fP8=");

    public static final String ENCODED_G = CryptoUtils
            .decrypt("Y1KiW1+HHdwm9O4NsGgnMetnwswwjSwkgUPDpea02JnUznsN50N9GjZLK+al hryY");

}
