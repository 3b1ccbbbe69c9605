package com.beltevan.bridge.beltevan;

/**
 * The Beltevan API could not be reached, answered an error, or sent a body that does not parse.
 */
public class BeltevanApiException extends RuntimeException {

    public BeltevanApiException(String message) {
        super(message);
    }

    public BeltevanApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
