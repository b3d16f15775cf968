package com.alraro.lollicam.network;

/**
 * A server request that gave no response: a Volley error, a timeout or an interrupted wait.
 */
public class NetworkException extends Exception {

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
