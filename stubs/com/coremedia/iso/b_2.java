// Stand-in for the helper that the app names by its obfuscated name com.coremedia.iso.b_2 (a decoder
// in the zip-password chain of ContentsDownloader), not the library: decodes nothing, a(value)
// returns the UTF-8 bytes of its argument undecoded.
package com.coremedia.iso;

import java.nio.charset.StandardCharsets;

public final class b_2 {

    private b_2() {
    }

    public static byte[] a(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
