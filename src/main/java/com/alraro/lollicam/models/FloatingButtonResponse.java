/*
 * Gson model of the floating buttons answer; isSuccess holds only for a status of exactly
 * "success", so a missing or other status counts as failure.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

/**
 * The floating buttons answer: {"status": "success" | "fail", "message": ..., "data": config}.
 */
public class FloatingButtonResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private FloatingButtonConfig config;

    public boolean isSuccess() {
        return "success".equals(status);
    }

    public String getMessage() {
        return message;
    }

    public FloatingButtonConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        // The version is logged as -1 when the answer had no data.
        return "[status:" + status + ", message:" + message + ", version:" + (config != null ? config.version : -1) + "]";
    }
}
