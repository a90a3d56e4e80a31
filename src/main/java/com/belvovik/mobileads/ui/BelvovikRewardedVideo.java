/*
 * Wraps one BelvovikInterstitial and hands it the zone id, loading, showing and readiness checks.
 * The interstitial's callbacks go to a private BelvovikListener, which forwards them to the
 * caller's Listener. On load it also passes the reward read from the loaded ad. A package-private
 * RewardListener turns the interstitial's reward broadcast into onAdReward. Only setAdListener
 * wires both listeners into the interstitial, so until it is called no events reach the caller.
 */
package com.belvovik.mobileads.ui;

import android.app.Activity;

import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.BelvovikReward;

/**
 * A thin wrapper over BelvovikInterstitial that forwards its callbacks and adds the reward.
 */
public class BelvovikRewardedVideo {
    private Listener listener;
    private BelvovikInterstitial interstitial;
    private BelvovikListener adListener = new BelvovikListener() {
        @Override
        public void onAdLoaded() {
            if (listener != null) {
                // The interstitial sets its ad before calling onAdLoaded, so getReward sees the
                // new ad. It gives null unless that ad is video data with hasReward set.
                BelvovikReward reward = interstitial.getReward();
                listener.onAdLoaded(reward);
            }
        }

        @Override
        public void onAdFailedToLoad(BelvovikError error) {
            if (listener != null) {
                listener.onAdFailedToLoad(error);
            }
        }

        @Override
        public void onAdOpened() {
            if (listener != null) {
                listener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed() {
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (listener != null) {
                listener.onAdLeftApplication();
            }
        }
    };

    private BelvovikInterstitial.RewardListener rewardListener = new BelvovikInterstitial.RewardListener() {
        @Override
        public void onReward(BelvovikReward reward) {
            if (listener != null) {
                listener.onAdReward(reward);
            }
        }
    };

    public BelvovikRewardedVideo() {
        this.interstitial = new BelvovikInterstitial();
    }

    public String getZoneId() {
        return this.interstitial.getZoneId();
    }

    public void setZoneId(final String zoneId) {
        this.interstitial.setZoneId(zoneId);
    }

    public void loadAd(final Activity activity) {
        this.interstitial.loadAd(activity);
    }

    public void showAd(final Activity activity) {
        this.interstitial.showAd(activity);
    }

    /**
     * Destroying the interstitial cancels its load and unregisters its broadcast receiver before
     * the listeners here are dropped.
     */
    public void destroy() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
        listener = null;
        adListener = null;
    }

    /**
     * The same forwarding listeners are installed on every call; only the caller's Listener
     * changes.
     */
    public void setAdListener(Listener listener) {
        this.listener = listener;
        this.interstitial.setAdListener(adListener);
        // The field is package-private in BelvovikInterstitial, which is why this class sets it
        // directly instead of through a setter.
        this.interstitial.rewardListener = rewardListener;
    }

    public boolean isReady() {
        return this.interstitial.isReady();
    }

    public interface Listener {
        void onAdLoaded(BelvovikReward reward);

        void onAdFailedToLoad(BelvovikError error);

        void onAdOpened();

        void onAdReward(BelvovikReward reward);

        void onAdClosed();

        void onAdLeftApplication();
    }
}
