package com.alraro.lollicam.models;

/**
 * A downloaded item or watermark file: its bytes and the file name guessed from its URL.
 */
public class ItemFile {

    private final byte[] data;
    private final String fileName;

    public ItemFile(byte[] data, String fileName) {
        this.data = data;
        this.fileName = fileName;
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "[fileName:" + fileName + ", size:" + (data != null ? data.length : -1) + "]";
    }
}
