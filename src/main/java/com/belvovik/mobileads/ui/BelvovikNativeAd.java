/*
 * Loads a native ad for one zone through AdLoadTask, keeps the loaded NativeAdPrivateData, and
 * hands the caller its public NativeAdData form through Listener. bindView polls a view on a
 * RepeatingTimer and sends the ad's impression URLs once, when the view is shown and large enough.
 * click opens the ad's click URL from the stored activity. loadAd needs a valid zone id, and
 * bindView and click read the data from the last successful load. destroy stops the timer, cancels
 * any load and drops the listener and activity.
 */
package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.AdLoadTask;
import com.belvovik.mobileads.AdLoadListener;
import com.belvovik.mobileads.ApiClient;
import com.belvovik.mobileads.BaseAdView;
import com.belvovik.mobileads.DeviceUtils;
import com.belvovik.mobileads.RepeatingTimer;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.NativeAdData;
import com.belvovik.mobileads.models.NativeAdPrivateData;

public class BelvovikNativeAd {
    protected static final String logTag = BelvovikNativeAd.class.getSimpleName();

    private String zoneId;
    private Activity activity;
    private AdLoadTask loader;
    private NativeAdPrivateData privateData;
    private Listener listener;
    private RepeatingTimer timer;
    private RepeatingTimer.TickListener timerListener;

    public BelvovikNativeAd(Activity activity) {
        this.activity = activity;
    }

    public interface Listener {
        void onAdLoaded(NativeAdData ad);
        void onAdFailedToLoad(BelvovikError error);
    }

    public void setZoneId(String zoneId) {
        // An invalid id also clears any earlier valid one, so a later loadAd logs and returns
        // instead of loading for a stale zone.
        if (!Belvovik.isValidZoneId(zoneId)) {
            Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
            this.zoneId = null;
            return;
        }
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void loadAd() {
        if (!Belvovik.isValidZoneId(zoneId)) {
            Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
            return;
        }
        loader = new AdLoadTask(activity);
        loader.listener = new AdLoadListener() {
            @Override
            public <T extends AdInfo> void onAdLoaded(T info) {
                // A failed cast or an exception thrown by the caller's listener is caught and sent
                // through onAdFailed, so the caller gets onAdFailedToLoad. On a failed cast,
                // privateData keeps its earlier value.
                try {
                    //downcast ad info to NativeAdPrivateData
                    privateData = (NativeAdPrivateData) info;
                    if (listener != null) {
                        listener.onAdLoaded(privateData.toNativeAdData());
                    }
                } catch (Exception ex) {
                    onAdFailed(BaseAdView.getBelvovikErrorFrom(ex));
                    // Returning here skips the reset below, but onAdFailed has already set loader
                    // to null.
                    return;
                }
                loader = null;
            }

            @Override
            public void onAdFailed(BelvovikError error) {
                loader = null;
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }
        };
        loader.execute(zoneId);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Stops impression polling before clearing references, so no further ticks run against this ad
     * after destroy.
     */
    public void destroy() {
        if (timerListener != null) {
            timerListener = null;
        }
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (listener != null) {
            listener = null;
        }
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        if (activity != null) {
            activity = null;
        }
    }

    public void bindView(final View view) {
        // A new bind replaces the earlier one, whose timer would otherwise go on polling its view.
        if (timer != null) {
            timer.stop();
        }
        // startTimeMillis is taken when the listener is built, so the 30000 ms limit counts from
        // each bindView call, not from the load.
        timerListener = new RepeatingTimer.TickListener() {
            long startTimeMillis = System.currentTimeMillis();

            @Override
            public void onTick() {
                boolean isViewable = false;
                if (view != null && view.isShown()) {
                    float desiredViewSize = DeviceUtils.dpToPx(100, view.getContext());
                    // Both sides must reach the threshold; with a threshold of 200, a 300x150 view
                    // is not viewable and ticking goes on.
                    if (view.getWidth() >= desiredViewSize && view.getHeight() >= desiredViewSize) {
                        isViewable = true;
                    }
                }
                // On a viewable tick the impression is queued and the timer stops. Otherwise, once
                // more than 30000 ms have passed since binding, the timer is paused rather than
                // stopped, so it is not discarded.
                if (isViewable) {
                    // The impressionSent check and its update both run on the main thread, so
                    // posted runs are handled one at a time.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!privateData.impressionSent) {
                                for (String url : privateData.impressionUrls) {
                                    ApiClient.sendAsync(url);
                                }
                                privateData.impressionSent = true;
                            }
                        }
                    });
                    // Polling ends at the first viewable tick; impressionSent keeps a later bindView
                    // of the same ad from sending the impression URLs again.
                    timer.stop();
                } else if (startTimeMillis + 30000L < System.currentTimeMillis()) {
                    //pause timer after 30s
                    timer.pause();
                }
            }
        };
        timer = new RepeatingTimer(timerListener, 1000);
        timer.start();
    }

    public void click() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the click URL of the most recently loaded ad.
        intent.setData(Uri.parse(privateData.clickUrl));
        activity.startActivity(intent);
    }

    public NativeAdData getLastLoadedAd() {
        // Returns null until a load has succeeded; after that it is built from the stored data on
        // each call.
        return privateData==null?null:privateData.toNativeAdData();
    }
}
