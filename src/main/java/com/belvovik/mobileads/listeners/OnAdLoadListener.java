/*
 * Callback pair for a load without payload: success, or failure with its BelvovikError.
 */
package com.belvovik.mobileads.listeners;

import com.belvovik.mobileads.models.BelvovikError;

public interface OnAdLoadListener {
    void onAdLoaded();

    void onAdFailedToLoad(BelvovikError belvovikError);
}
