package com.belvovik.mobileads;

/**
 * What an MRAIDView reports to the ad that shows it.
 */
public interface MraidCallback {
    /**
     * The creative asked to close (mraid.close()).
     */
    void onClosed();

    /**
     * Whether the creative may close its container.
     */
    boolean isInteractionEnabled();

    /**
     * The creative opened a link, by a tap or by mraid.open(url).
     */
    void onUrlOpened(String url);
}
