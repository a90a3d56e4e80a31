package com.belvovik.mobileads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.mraid.MRAIDView;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Base of ad views: loads a zone's ad through AdLoadTask into onAdReceived, and pauses and
 * resumes with the view's visibility on screen.
 */
public abstract class BaseAdView extends FrameLayout {
    protected final int instanceHashCode = hashCode();
    protected BelvovikListener belvovikListener;
    protected boolean hasAdReady = false;
    protected AdLoadTask loadingThread;
    private String zoneId;
    private boolean paused = true;
    private boolean destroyed = false;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setListener(BelvovikListener listener) {
        this.belvovikListener = listener;
    }

    public boolean hasAdReady() {
        return hasAdReady;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Requests the zone's ad on the main thread; the ad goes to onAdReceived, a failure to
     * belvovikListener.onAdFailedToLoad.
     */
    protected void loadAd(final String zoneId) {
        DeviceUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                try {
                    loadingThread = new AdLoadTask((Activity) getContext());
                    loadingThread.listener = new AdLoadListener() {
                        @Override
                        public <T extends AdInfo> void onAdLoaded(T adInfo) {
                            loadingThread = null;
                            try {
                                onAdReceived(adInfo);
                            } catch (Exception e) {
                                onAdFailed(getBelvovikErrorFrom(e));
                            }
                        }

                        @Override
                        public void onAdFailed(BelvovikError error) {
                            loadingThread = null;
                            if (belvovikListener != null) {
                                belvovikListener.onAdFailedToLoad(error);
                            }
                        }
                    };
                    loadingThread.execute(zoneId);
                } catch (Exception e) {
                    loadingThread = null;
                    if (belvovikListener != null) {
                        belvovikListener.onAdFailedToLoad(getBelvovikErrorFrom(e));
                    }
                }
            }
        });
    }

    protected abstract void showAd();

    protected abstract void onAdReceived(AdInfo adInfo) throws Exception;

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void onDestroyed() {
    }

    public void destroy() {
        destroyed = true;
        if (loadingThread != null) {
            loadingThread.cancel(true);
            loadingThread = null;
        }
        onDestroyed();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePaused();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updatePaused();
    }

    /**
     * Paused while the view is not on screen: hidden, in a hidden window or detached.
     */
    private void updatePaused() {
        boolean shown = getWindowVisibility() == VISIBLE && isShown();
        if (destroyed || paused == !shown) {
            return;
        }
        paused = !shown;
        if (paused) {
            onPaused();
        } else {
            onResumed();
        }
    }

    public static MRAIDView createMraidView(String markup, MraidCallback callback, Context context) {
        return new MRAIDView(context, markup, callback);
    }

    /**
     * Opens the URL outside the app; true when an activity took it.
     */
    public static boolean openLink(Context context, String url, int viewHash) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The error reported for an exception of the loading path.
     */
    public static BelvovikError getBelvovikErrorFrom(Exception e) {
        if (e instanceof BelvovikError.NoAdException || e instanceof BelvovikError.NoContentException) {
            return BelvovikError.NO_AD;
        } else if (e instanceof BelvovikError.NotFoundException) {
            return BelvovikError.INVALID_ZONE;
        } else if (e instanceof SocketException || e instanceof SocketTimeoutException
                || e instanceof UnknownHostException) {
            return BelvovikError.NETWORK_FAILURE;
        } else if (e instanceof IllegalStateException) {
            // ApiClient has no context yet
            return BelvovikError.NOT_INITIALIZED;
        }
        return BelvovikError.REQUEST_FAILED;
    }
}
