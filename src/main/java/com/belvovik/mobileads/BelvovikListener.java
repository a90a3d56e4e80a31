package com.belvovik.mobileads;

import com.belvovik.mobileads.models.BelvovikError;

/**
 * Callbacks of a banner or interstitial ad.
 */
public interface BelvovikListener {
    void onAdLoaded();

    void onAdFailedToLoad(BelvovikError error);

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
