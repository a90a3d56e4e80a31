package com.belvovik.mobileads;

/**
 * Internal class for handling the status of the request to the
 * Belvovik server and displaying or reacting to the results.
 */
interface BelvovikRequestStatusListener {

    /**
     * Interface method for the successful request
     *
     */
    void onRequestReadyListener(String url, String html, String refreshRate, boolean isVideo);

    /**
     * Interface method for the failed request
     *
     * @param errorCode a errorCode
     */
    void onRequestFailedListener(int errorCode);
}
