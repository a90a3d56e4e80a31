/*
 * Loads a native ad through the inherited request path, keeps the returned NativeAdContent, and
 * reports its NativeAdData or a BelvovikError to a single registered Listener. After a load,
 * bindView polls a ViewabilityTimer for the bound view and, the first time the view is shown,
 * fires the ad's tracking URLs on the main thread. click opens the ad's click URL in a new task.
 * destroy tears down the timer and listener, and blocks later loads.
 */
package com.belvovik.mobileads.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.AdLoadCallback;
import com.belvovik.mobileads.AdContent;
import com.belvovik.mobileads.BelvovikAd;
import com.belvovik.mobileads.NativeAdContent;
import com.belvovik.mobileads.TrackingUtils;
import com.belvovik.mobileads.ViewabilityTimer;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.NativeAdData;

public class BelvovikNativeAd extends BelvovikAd {
    protected static final String TAG = BelvovikNativeAd.class.getSimpleName();

    private NativeAdContent loadedAd;
    private Listener listener;
    private boolean destroyed = false;
    private ViewabilityTimer.ViewabilityCallback viewCallback;
    private ViewabilityTimer visibilityTimer;

    public BelvovikNativeAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * Returns early once destroyed. In the callback, content whose getAdType is not
     * NativeAdContent is rejected and reported as INVALID_ZONE; any other content replaces
     * loadedAd before the listener hears of it. With no listener set, both outcomes go unreported,
     * but a good load is still kept.
     */
    public void loadAd() {
        if (destroyed) {
            Log.e("[Belvovik_SDK]", "This native ad instance already has bean destroyed.");
            return;
        }
        requestAd(new AdLoadCallback() {
            @Override
            public final <T extends AdContent> void onAdLoaded(T adContent) {
                if (adContent.getAdType() != NativeAdContent.class) {
                    Log.e("[Belvovik_SDK]", "The loaded ad is of wrong type");
                    if (BelvovikNativeAd.this.listener != null) {
                        BelvovikNativeAd.this.listener.onAdFailedToLoad(BelvovikError.INVALID_ZONE);
                        return;
                    }
                    return;
                }
                BelvovikNativeAd.this.loadedAd = (NativeAdContent) adContent;
                if (BelvovikNativeAd.this.listener != null) {
                    BelvovikNativeAd.this.listener.onAdLoaded(BelvovikNativeAd.this.loadedAd.getNativeAdData());
                }
            }

            @Override
            public final void onAdFailedToLoad(BelvovikError belvovikError) {
                if (BelvovikNativeAd.this.listener != null) {
                    BelvovikNativeAd.this.listener.onAdFailedToLoad(belvovikError);
                }
            }
        });
    }

    public boolean isAdReady() {
        return loadedAd != null;
    }

    public void setAdListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // Parent teardown runs first. Then the timer is released and dropped, the listener is
        // cleared, and destroyed is set so later loadAd calls return early.
        super.destroy();

        if (viewCallback != null) {
            viewCallback = null;
        }
        if (visibilityTimer != null) {
            visibilityTimer.release();
            visibilityTimer = null;
        }

        if (listener != null) {
            listener = null;
        }

        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Each call releases any earlier timer and starts a new one for this view. On a tick where the
     * view is null or not shown, the timer is stopped once 30000 ms have passed since the bind. On
     * a tick where the view is shown, the tracking URLs are posted to the main looper and the
     * timer is released.
     */
    public void bindView(final View view) {
        if (visibilityTimer != null) {
            visibilityTimer.release();
        }
        viewCallback = new ViewabilityTimer.ViewabilityCallback() {
            // Captured when bindView runs, so the 30000 ms limit for a view that is never shown
            // counts from the bind call.
            long startTime = System.currentTimeMillis();

            @Override
            public final void onTick() {
                if (view == null || !view.isShown()) {
                    if (startTime + 30000 < System.currentTimeMillis()) {
                        visibilityTimer.stop();
                    }
                    return;
                }
                // View is visible
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // trackingDone is kept on the content object, so binding the same loaded
                        // ad again does not fire its URLs a second time.
                        if (!loadedAd.trackingDone) {
                            for (String url : loadedAd.trackingUrls) {
                                TrackingUtils.fireTrackingUrl(url);
                            }
                            loadedAd.trackingDone = true;
                        }
                    }
                });
                visibilityTimer.release();
            }
        };
        visibilityTimer = new ViewabilityTimer(viewCallback, 1000);
        visibilityTimer.start();
    }

    /**
     * Assumes a load has succeeded. FLAG_ACTIVITY_NEW_TASK is set because the launch goes through
     * Belvovik.getContext rather than through an Activity supplied by the caller.
     */
    public void click() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(this.loadedAd.clickUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Belvovik.getContext().startActivity(intent);
    }

    /**
     * Returns null before any successful load; otherwise returns the data of the most recent one.
     */
    public NativeAdData getLastLoadedAd() {
        if (loadedAd == null) {
            return null;
        }
        return loadedAd.getNativeAdData();
    }

    public interface Listener {
        void onAdLoaded(NativeAdData nativeAdData);

        void onAdFailedToLoad(BelvovikError belvovikError);
    }
}
