/*
 * Serializable record of one album media file. It holds paths, size, duration, location, dates,
 * MIME type, key header size and order index, plus public fields for server id, device and cloud
 * URIs, checksum, remote URL and storage type. getStorageTypeName names the storage types: 0
 * deviceOnly, 1 cloudOnly and 2 synchronized. The static resolve* helpers combine storageType with
 * the URI fields to pick which path or URI a caller loads or streams.
 */
package com.alraro.lollicam.models;

import com.alraro.lollicam.utils.FileUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MediaContentsModel implements Serializable {
    /**
     * Set to a random UUID by the constructor. With no setter, it keeps that value for the
     * object's life.
     */
    private String uuid = null;
    private String localPath = null;
    private String devicePath = null;
    private long fileSize;
    private long duration;
    private double latitude;
    private double longitude;
    private String name = null;
    private String filePath = null;
    private Date date = null;
    private Date createdDate = null;
    private String mimeType = null;
    private List<Object> tags = null;
    private String thumbnailUrl = null;

    private int originalWidth;
    private int keyHeaderWidth;
    private int keyHeaderHeight;
    private int orderIndex;
    private boolean selected = false;

    public String serverId = null;

    public String deviceUri = null;
    public String checksum = null;
    public String cloudUri = null;
    public String remoteUrl = null;
    /**
     * lastModified stays -1 until a modification time is set. storageType 0 is the deviceOnly
     * case.
     */
    public long lastModified = -1;
    public int storageType = 0;

    /**
     * Every construction makes a new random UUID. Java deserialization of this Serializable class
     * does not run this constructor, so a restored object keeps its stored uuid.
     */
    public MediaContentsModel() {
        uuid = UUID.randomUUID().toString();
    }

    public void setOriginalWidth(int width) {
        this.originalWidth = width;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(String path) {
        this.localPath = path;
    }

    public String getDevicePath() {
        return this.devicePath;
    }

    public void setDevicePath(String path) {
        this.devicePath = path;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long size) {
        this.fileSize = size;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String url) {
        this.thumbnailUrl = url;
    }

    /** "image/jpeg", "image/gif" or "video/mp4": the album picks the cell by it. */
    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getKeyHeaderWidth() {
        return this.keyHeaderWidth;
    }

    public void setKeyHeaderWidth(int width) {
        this.keyHeaderWidth = width;
    }

    public int getKeyHeaderHeight() {
        return this.keyHeaderHeight;
    }

    public void setKeyHeaderHeight(int height) {
        this.keyHeaderHeight = height;
    }

    public int getOrderIndex() {
        return this.orderIndex;
    }

    /**
     * Builds a new map on each call, with the three numbers turned into decimal strings. Example:
     * width 1080, height 1920 and duration 0 give KeyHeaderWidth "1080", KeyHeaderHeight "1920"
     * and KeyHeaderDuration "0".
     */
    public Map<String, String> toKeyHeaderMap() {
        Map<String, String> headers = new HashMap<>();
        headers.put("KeyHeaderWidth", "" + keyHeaderWidth);
        headers.put("KeyHeaderHeight", "" + keyHeaderHeight);
        headers.put("KeyHeaderDuration", "" + duration);
        return headers;
    }

    public void setOrderIndex(int index) {
        this.orderIndex = index;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public static String resolveStreamUri(MediaContentsModel item) {
        String uri;
        if (item.storageType == 1 && item.remoteUrl != null) {
            uri = item.remoteUrl;
        } else if (item.storageType == 2 && item.getThumbnailUrl() == null) {
            uri = item.remoteUrl;
        } else {
            uri = "file://" + item.getThumbnailUrl();
        }
        return uri;
    }

    public static String resolveLocalUri(MediaContentsModel item) {
        String uri;
        if (item.storageType==1 && item.cloudUri!=null) {
            uri = item.cloudUri;
        } else {
            uri = "file://" + item.getFilePath();
        }
        return uri;
    }

    public static String resolvePlayPath(MediaContentsModel item) {
        String uri = null;
        if (item.storageType==1 && item.cloudUri!=null) {
            uri = item.cloudUri;
        } else {
            uri = item.getFilePath();
        }
        return uri;
    }

    /**
     * Prefers devicePath and falls back to deviceUri. FileUtils.getFileName then takes the file
     * name from whichever one is used.
     */
    public static String resolveDeviceFileName(MediaContentsModel item) {
        String uri = item.getDevicePath();
        if (uri==null) {
            uri = item.deviceUri;
        }
        return FileUtils.getFileName(uri);
    }

    /**
     * Same preference as resolveDeviceFileName; returns null when both are null.
     */
    public static String resolveDevicePath(MediaContentsModel item) {
        String uri = null;
        if (item.getDevicePath() != null) {
            uri = item.getDevicePath();
        } else if (item.deviceUri != null) {
            uri = item.deviceUri;
        }
        return uri;
    }

    /**
     * The storage type name, then the raw fields and the stream URI, separated by spaces; nulls
     * print as "null".
     */
    public String toDebugString() {
        return getStorageTypeName(storageType) + " " + devicePath + " " + deviceUri + " " + resolveStreamUri(this) + " " + cloudUri + " " + localPath;
    }
    /**
     * Any value other than 0, 1 or 2 gives "?".
     */
    public static String getStorageTypeName(int storageType) {
        String name = "?";
        switch (storageType) {
            case 0:
                name = "deviceOnly";
                break;
            case 1:
                name = "cloudOnly";
                break;
            case 2:
                name = "synchronized";
                break;
        }
        return name;
    }
}
