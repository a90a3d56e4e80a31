/*
 * Callback pair for a rewarded load: success carries the BelvovikReward, failure carries the
 * BelvovikError.
 */
package com.belvovik.mobileads.listeners;

import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.BelvovikReward;

public interface OnRewardedAdLoadListener {
    void onAdLoaded(BelvovikReward belvovikReward);

    void onAdFailedToLoad(BelvovikError belvovikError);
}
