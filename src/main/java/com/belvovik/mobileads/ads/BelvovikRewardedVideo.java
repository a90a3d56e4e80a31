/*
 * Runs rewarded ads through the interstitial flow. A fixed inner BelvovikListener, registered with
 * the parent, forwards load, open, close and leave-application events to one
 * BelvovikRewardedListener, and a rewardListener forwards reward events to it. A load is accepted
 * only if it carries RewardedAdContent with reward data. The reward read at load time is cached
 * for getAdReward. None of these events reach the caller until setAdListener has been called.
 */
package com.belvovik.mobileads.ads;

import android.app.Activity;
import android.content.Intent;

import com.belvovik.mobileads.AdContent;
import com.belvovik.mobileads.RewardedAdContent;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.BelvovikRewardedListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BelvovikReward;

public final class BelvovikRewardedVideo extends BelvovikInterstitial {
    private BelvovikRewardedListener rewardedListener;
    private BelvovikListener innerListener;
    /**
     * Cleared by loadAd and destroy. Set only when a load succeeds while a rewarded listener is
     * registered, so without a listener getAdReward stays null.
     */
    private BelvovikReward reward = null;

    public BelvovikRewardedVideo(String zoneId) {
        super(zoneId);
        this.innerListener = new BelvovikListener() {
            @Override
            public final void onAdLoaded() {
                if (BelvovikRewardedVideo.this.rewardedListener != null) {
                    // Reads the parent's reward through super, because this class overrides
                    // getAdReward to return the cached field.
                    BelvovikRewardedVideo.this.reward = BelvovikRewardedVideo.super.getAdReward();
                    BelvovikRewardedVideo.this.rewardedListener.onAdLoaded(BelvovikRewardedVideo.this.reward);
                }
            }

            @Override
            public final void onAdFailedToLoad(BelvovikError belvovikError) {
                if (BelvovikRewardedVideo.this.rewardedListener != null) {
                    BelvovikRewardedVideo.this.rewardedListener.onAdFailedToLoad(belvovikError);
                }
            }

            @Override
            public final void onAdOpened() {
                if (BelvovikRewardedVideo.this.rewardedListener != null) {
                    BelvovikRewardedVideo.this.rewardedListener.onAdOpened();
                }
            }

            @Override
            public final void onAdClosed() {
                if (BelvovikRewardedVideo.this.rewardedListener != null) {
                    BelvovikRewardedVideo.this.rewardedListener.onAdClosed();
                }
            }

            @Override
            public final void onAdLeftApplication() {
                if (BelvovikRewardedVideo.this.rewardedListener != null) {
                    BelvovikRewardedVideo.this.rewardedListener.onAdLeftApplication();
                }
            }
        };
    }

    /**
     * The parent receives the inner listener only from this call. Passing null still installs both
     * forwarders, which then skip their calls.
     */
    public final void setAdListener(final BelvovikRewardedListener belvovikRewardedListener) {
        this.rewardedListener = belvovikRewardedListener;
        super.setAdListener(this.innerListener);
        this.rewardListener = new OnRewardedListener() {
            @Override
            public final void onAdReward(BelvovikReward reward) {
                if (BelvovikRewardedVideo.this.rewardedListener != null) {
                    BelvovikRewardedVideo.this.rewardedListener.onAdReward(reward);
                }
            }
        };
    }

    @Override
    protected final boolean isValidAdType(AdContent adContent) {
        // Both conditions must hold: content of another type, or rewarded content with null
        // rewardData, fails the type check.
        return adContent.getAdType() == RewardedAdContent.class && ((RewardedAdContent) adContent).rewardData != null;
    }

    @Override
    public final void loadAd() {
        // Reset before the parent loads, so a failed reload never leaves the previous ad's reward
        // visible.
        this.reward = null;
        super.loadAd();
    }

    @Override
    public final void destroy() {
        super.destroy();
        this.rewardedListener = null;
        this.innerListener = null;
        this.reward = null;
    }

    @Override
    protected final Intent createIntent(Activity activity) {
        Intent intent = super.createIntent(activity);
        // Adds a boolean extra set to true, keyed by this class's simple name, to the intent built
        // by the parent.
        intent.putExtra(BelvovikRewardedVideo.class.getSimpleName(), true);
        return intent;
    }

    @Override
    public final BelvovikReward getAdReward() {
        return this.reward;
    }
}
