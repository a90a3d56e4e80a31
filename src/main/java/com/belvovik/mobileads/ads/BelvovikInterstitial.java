/*
 * Loads one full-screen ad at a time and launches BelvovikActivity to show it. A request starts in
 * the constructor and again each time the activity closes, with results passed through
 * internalListener, which forwards onAdLoaded to the app only after loadAd has been called. show
 * hands internalListener and rewardListener to the activity's static fields under this object's
 * hash, starts the activity and drops the held ad, so each show needs a newly loaded one. destroy
 * clears those static listeners only if they still belong to this hash.
 */
package com.belvovik.mobileads.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikActivity;
import com.belvovik.mobileads.BelvovikAd;
import com.belvovik.mobileads.AdContent;
import com.belvovik.mobileads.AdLoadCallback;
import com.belvovik.mobileads.HtmlAd;
import com.belvovik.mobileads.RewardedAdContent;
import com.belvovik.mobileads.VideoAdView;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BelvovikReward;

/**
 * Full-screen ad that preloads on construction and again after each close, shown through
 * BelvovikActivity.
 */
@SuppressWarnings("unused")
public class BelvovikInterstitial extends BelvovikAd {

    private int viewHash = hashCode();
    private AdContent loadedAd;
    private BelvovikListener adListener;
    private boolean pendingLoad = false;
    /**
     * Set by loadAd and reset when onAdLoaded is forwarded, so preloads from the constructor or a
     * close stay silent until the app asks.
     */
    private boolean loadRequested = false;

    OnRewardedListener rewardListener;

    public BelvovikInterstitial(String zoneId) {
        super(zoneId);
        requestAd();
    }

    public void loadAd() {
        loadRequested = true;
        requestAd();
    }

    private void requestAd() {
        // An ad already held is reported again without a new request, so loadAd after a finished
        // preload calls back immediately.
        if (loadedAd != null) {
            onAdLoaded(loadedAd);
        } else {
            request(new AdLoadCallback() {
                @Override
                public <T extends AdContent> void onAdLoaded(T adContent) {
                    if (!isValidAdType(adContent)) {
                        Log.e("[Belvovik_SDK]", "The loaded ad is of wrong type");
                        internalListener.onAdFailedToLoad(BelvovikError.INVALID_ZONE);
                    } else {
                        BelvovikInterstitial.this.onAdLoaded(adContent);
                    }
                }

                @Override
                public void onAdFailedToLoad(BelvovikError error) {
                    internalListener.onAdFailedToLoad(error);
                }
            });
        }
    }

    protected boolean isValidAdType(AdContent adContent) {
        // && binds tighter than ||, so HTML ads pass and video content passes only when it is not
        // rewarded.
        return adContent.getAdType() == HtmlAd.class || adContent.getAdType() == RewardedAdContent.class && !((RewardedAdContent) adContent).isRewarded();
    }

    public void onAdLoaded(AdContent adContent) {
        loadedAd = adContent;
        // Empty HTML is reported as NO_AD and not kept.
        if (loadedAd instanceof HtmlAd && TextUtils.isEmpty(((HtmlAd) loadedAd).html)) {
            loadedAd = null;
            internalListener.onAdFailedToLoad(BelvovikError.NO_AD);
        } else {
            internalListener.onAdLoaded();
        }
    }

    public void setAdListener(BelvovikListener listener) {
        adListener = listener;
    }

    public boolean isAdReady() {
        if (loadedAd == null) {
            return false;
        }
        // Video content also needs the zone's video in the local cache, which the activity reads
        // on launch.
        if (loadedAd instanceof RewardedAdContent
                && !VideoAdView.isCached(getAdZoneId(), Belvovik.getContext())) {
            return false;
        }
        return true;
    }

    public void show(Activity activity) {
        if (!isAdReady()) {
            Log.e("[Belvovik_SDK]", "You need to request ad and wait for it to be loaded before trying to display it");
            internalListener.onAdFailedToLoad(BelvovikError.NOT_READY);
            return;
        }
        if (BelvovikActivity.isActivityShowing()) {
            Log.e("[Belvovik_SDK]", "Can't display more than one full screen ad at same time");
            internalListener.onAdFailedToLoad(BelvovikError.ALREADY_DISPLAYED);
            return;
        }
        // Listeners go into static fields before the activity starts because the activity reads
        // them in onCreate.
        BelvovikActivity.setListeners(internalListener, rewardListener, viewHash);
        activity.startActivity(createIntent(activity));
        // Cleared after launch; the next ad is requested when the activity reports onAdClosed.
        loadedAd = null;
    }

    protected Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, BelvovikActivity.class);
        intent.putExtra("com.belvovik.mobileads.AbstractAd.AD_ZONE_TAG", getAdZoneId());
        intent.putExtra(AdContent.class.getSimpleName(), loadedAd);
        intent.putExtra("com.belvovik.mobileads.view_hash_extra", viewHash);
        return intent;
    }

    @Override
    public void destroy() {
        super.destroy();
        BelvovikActivity.clearListeners(viewHash);
        adListener = null;
        internalListener = null;
        loadedAd = null;
    }

    public Parcelable onSaveInstanceState() {
        // Returns null when no ad is held; restoring that null then logs an error.
        return loadedAd;
    }

    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof AdContent) {
            loadedAd = (AdContent) state;
        } else {
            Log.e("[Belvovik_SDK]", "Error restoring interstitial state");
        }
    }

    public BelvovikReward getAdReward() {
        if (!(loadedAd instanceof RewardedAdContent)) {
            return null;
        }
        // Returns null for HTML content and for video content without a reward provider.
        if (((RewardedAdContent) loadedAd).rewardProvider == null) {
            return null;
        }
        return ((RewardedAdContent) loadedAd).rewardProvider.getReward();
    }

    private BelvovikListener internalListener = new BelvovikListener() {

        @Override
        public void onAdLoaded() {
            if (adListener != null && loadRequested) {
                adListener.onAdLoaded();
                loadRequested = false;
            }
        }

        @Override
        public void onAdClosed() {
            // Clears the activity's static listeners if they are still this ad's, then requests
            // the next ad before notifying the app.
            BelvovikActivity.clearListeners(viewHash);
            requestAd();
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(BelvovikError errorCode) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onAdOpened() {
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        }
    };

}
