package com.alraro.lollicam.network.request.http;

/**
 * The raw body of a response.
 */
public class ByteResponse {

    private final byte[] data;

    public ByteResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
