/*
 * Shows a banner ad in a fixed-height view: a BannerLoader fetches responses for the zone, its
 * listener loads the HTML into a lazily built AdWebView, and the web view's load callback attaches
 * it to this view and notifies the app listener. pause and resume stop and start the loader's
 * periodic refresh, and the view starts out paused. Link clicks go to BelvovikBrowser under this
 * view's hash, which destroy uses to drop the browser listener. Saved state carries the hash and
 * loader so a restored view can rebuild the web view and show the last response.
 */
package com.belvovik.mobileads.ads;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikBrowser;
import com.belvovik.mobileads.AdResponse;
import com.belvovik.mobileads.AdWebView;
import com.belvovik.mobileads.BannerLoader;
import com.belvovik.mobileads.BaseAdView;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.models.BelvovikError;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class BelvovikBannerView extends BaseAdView {

    // Identifies this banner to BelvovikBrowser; restored from saved state so a restored view
    // keeps the same key.
    private int viewHash;
    private BannerLoader adLoader;
    private boolean destroyed = false;
    // Starts true, so no refresh runs until resume is called; pause and resume return early when
    // the state already matches.
    private boolean paused = true;
    private BelvovikListener adListener;
    private AdWebView adView;

    public BelvovikBannerView(Context context) {
        this(context, null);
    }

    public BelvovikBannerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelvovikBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewHash = hashCode();
    }

    @Override
    protected void show() {
        // The web view is attached once; later loads reuse it in place, so onAdOpened fires only
        // on the first attachment.
        if (adView.getParent() == null) {
            addView(adView);
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the parent spec and height from the banner_height dimension, and
        // children are measured against that exact height.
        final int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void pause() {
        if (paused) {
            return;
        }
        paused = true;
        // Cancels the pending refresh task, skipped when the loader is already marked paused.
        if (adLoader != null && !adLoader.paused) {
            adLoader.paused = true;
            if (adLoader.refreshTask != null) {
                adLoader.refreshTask.cancel();
            }
        }
    }

    @Override
    protected void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        if (adLoader != null) {
            // Without a loader, loadAd starts the refresh itself when it creates one.
            adLoader.startRefresh();
        }
    }

    @Override
    public void setAdZoneId(String adZoneId) {
        super.setAdZoneId(adZoneId);
        // Destroys and drops the loader so the next loadAd builds one for the new zone.
        if (adLoader != null) {
            adLoader.destroy();
        }
        adLoader = null;
    }

    public void loadAd() {
        if (destroyed) {
            Log.e("[Belvovik_SDK]", "This banner instance already has bean destroyed.");
            return;
        }
        if (adLoader == null) {
            try {
                // Outside test mode an empty zone id ends as INVALID_ZONE to the listener with no
                // loader created, so the next loadAd tries again.
                if (!Belvovik.isTestMode() && TextUtils.isEmpty(adZoneId)) {
                    throw new BelvovikError.LoadFailedException();
                }
                // Test mode ignores the set zone id and uses this fixed zone id.
                BannerLoader loader = new BannerLoader(Belvovik.isTestMode() ? "1461185" : adZoneId);
                loader.listener = createLoaderListener();
                adLoader = loader;
            } catch (BelvovikError.LoadFailedException e) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(BelvovikError.INVALID_ZONE);
                }
                return;
            }
            // only start automatic reloading if not paused.
            if (!paused) {
                adLoader.startRefresh();
            }
        }
        // Runs on every call, including the first one right after the loader is created.
        adLoader.loadAd();
    }

    @NonNull
    private BannerLoader.Listener createLoaderListener() {
        return new BannerLoader.Listener() {
            @Override
            public void onAdLoaded(AdResponse adResponse) {
                // The web view is built on the first response and reused afterwards; each response
                // replaces its HTML.
                if (adView == null) {
                    adView = createBannerView();
                }
                adView.loadHtml(adResponse.html);
            }

            @Override
            public void onAdFailedToLoad(BelvovikError error) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            }
        };
    }

    // Registered with BelvovikBrowser right before the in-app browser opens, keyed by viewHash, so
    // a browser close reports onAdClosed.
    private BelvovikBrowser.BrowserListener browserListener = new BelvovikBrowser.BrowserListener() {
        @Override
        public void onBrowserClosed() {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }

        @Override
        public boolean onExternalLinkOpened() {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
            return true;
        }
    };

    @NonNull
    private AdWebView createBannerView() {
        AdWebView adView = new AdWebView(getContext(), new AdWebView.Listener() {
            @Override
            public void onLoaded() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                show();
            }

            @Override
            public String onUrlClicked(String url) {
                // Same routing as the full-screen activity, except this view's browser listener is
                // registered before the browser opens.
                if (BelvovikBrowser.shouldOpenInBrowser(url)) {
                    BelvovikBrowser.setListener(browserListener, viewHash);
                    BelvovikBrowser.open(getContext(), url, viewHash);

                    if (adListener != null) {
                        adListener.onAdLeftApplication();
                    }
                } else if (BelvovikBrowser.isExternalLink(url)) {
                    BelvovikBrowser.openExternal(getContext(), url);
                    if (adListener != null) {
                        adListener.onAdLeftApplication();
                    }
                }
                return null;
            }
        });
        adView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return adView;
    }

    public boolean isAdReady() {
        // Ready once the loader holds a response and the web view exists, which can be before the
        // web view reports onLoaded.
        return adLoader != null && adLoader.adResponse != null && adView != null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void destroy() {
        super.destroy();
        // Drops only this hash's browser listener; after this, loadAd logs an error and returns.
        BelvovikBrowser.clearListener(viewHash);
        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public void setAdListener(BelvovikListener listener) {
        adListener = listener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return new BannerState(super.onSaveInstanceState(), this);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the BannerState this class saves; any other state type fails the cast.
        BannerState bannerState = (BannerState) state;
        super.onRestoreInstanceState(bannerState.getSuperState());
        viewHash = bannerState.viewHash;
        adLoader = bannerState.loader;
        if (adLoader == null) {
            return;
        }
        // The restored loader gets a fresh listener bound to this view, and refresh restarts only
        // if this view is not paused.
        adLoader.listener = createLoaderListener();
        // only start automatic reloading if not paused.
        if (!paused) {
            adLoader.startRefresh();
        }
        adView = createBannerView();
        // A saved response is loaded and attached at once, without calling loadAd.
        if (adLoader.adResponse != null) {
            adView.loadHtml(adLoader.adResponse.html);
            show();
            requestLayout();
        }
    }

    // Carries the banner hash and its loader through the saved-state parcel.
    static final class BannerState extends BaseSavedState {

        private int viewHash;
        private BannerLoader loader;

        private boolean written = false;
        private boolean restored = false;

        private BannerState(Parcelable parcel, BelvovikBannerView banner) {
            super(parcel);
            viewHash = banner.viewHash;
            loader = banner.adLoader;
        }

        private BannerState(Parcel source) {
            super(source);
            viewHash = source.readInt();
            loader = source.readParcelable(BannerLoader.class.getClassLoader());
            restored = true;
            written = source.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the Parcel constructor: superclass state, hash, loader, then
            // the flag byte.
            super.writeToParcel(dest, flags);
            dest.writeInt(viewHash);
            dest.writeParcelable(loader, flags);
            written = true;
            dest.writeByte((byte) (written ? 1 : 0));
        }

        public static final Creator<BannerState> CREATOR = new Creator<BannerState>() {
            public BannerState createFromParcel(Parcel parcel) {
                return new BannerState(parcel);
            }

            public BannerState[] newArray(int size) {
                return new BannerState[size];
            }
        };
    }

}
