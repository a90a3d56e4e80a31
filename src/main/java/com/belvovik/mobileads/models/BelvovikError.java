package com.belvovik.mobileads.models;

/**
 * Failure reasons passed to ad listeners. Each has a numeric code from 1 to 8 and a fixed message.
 */
public enum BelvovikError {
    NO_NETWORK(1, "No network connection"),
    NO_AD(2, "No ads available"),
    REQUEST_FAILED(3, "Request error"),
    NETWORK_FAILURE(4, "Network lost"),
    NOT_READY(5, "Ad was not loaded, nothing to display"),
    ALREADY_DISPLAYED(6, "Interstitial is already displayed"),
    INVALID_ZONE(7, "Is not a valid zone ID"),
    NOT_INITIALIZED(8, "SDK has not been initialized");

    private int errorCode;
    private String errorMessage;

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    private BelvovikError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Carries no message or error value.
     */
    public static final class LoadFailedException extends Exception {
    }

    public static final class ShowFailedException extends Exception {
    }

    /**
     * The server delivered an ad without content.
     */
    public static final class NoAdException extends Exception {
    }

    /**
     * The server answered with no content (204 or an empty body).
     */
    public static final class NoContentException extends Exception {
    }

    /**
     * The server does not know the zone (404 or a legacy answer).
     */
    public static final class NotFoundException extends Exception {
    }
}
