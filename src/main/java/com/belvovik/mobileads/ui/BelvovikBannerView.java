/*
 * Loads a banner ad for its zone, shows the returned markup in an MRAID view sized to the banner
 * height, and reloads it on a repeating timer. The timer starts at 60 seconds. While the rate is
 * REFRESH_RATE_FROM_SERVER, each banner response replaces it with the server's rate, and a rate of
 * 0 turns auto refresh off. Callbacks from the base class and from the creative are forwarded to
 * the listener set with setAdListener. Saved instance state keeps the refresh settings, the time
 * left until the next tick and the current banner, so a restored view shows the banner again
 * without a new request.
 */
package com.belvovik.mobileads.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.BaseAdView;
import com.belvovik.mobileads.MraidCallback;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.RepeatingTimer;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.BannerData;
import com.belvovik.mobileads.mraid.MRAIDView;

/**
 * Loads and displays banner ads
 */
public final class BelvovikBannerView extends BaseAdView {
	/**
	 * While the rate holds this value, the rate is taken from each server response.
	 */
	public static final int REFRESH_RATE_FROM_SERVER = -1;
	/**
	 * Period in seconds for the timer created in loadAd, used until a server rate replaces it.
	 */
	public static final int REFRESH_RATE_DEFAULT = 60;

	private boolean autoRefreshEnabled = true;
	/**
	 * Starts as REFRESH_RATE_FROM_SERVER, so the first response sets the period.
	 */
	private int refreshRate = REFRESH_RATE_FROM_SERVER;
	private BannerData bannerData;
	private RepeatingTimer refreshTimer;
	private MRAIDView mraidView;
	private BelvovikListener listener;

	public BelvovikBannerView(Context context) {
		super(context);
		init();
	}

	public BelvovikBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BelvovikBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public BelvovikBannerView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// In the layout editor only a placeholder is inflated, and no listener is wired.
		if (isInEditMode()) {
			LayoutInflater.from(getContext()).inflate(R.layout.banner_placeholder, this);
			return;
		}

		// Registers the internal forwarder with the base class; the app's listener is kept
		// separately in listener.
		setListener(innerListener);
	}

	public void loadAd() {
		// Test mode replaces the configured zone with a fixed one.
		String zoneId = Belvovik.isTestMode() ? "1252992"
				: getZoneId();
		if (!Belvovik.isValidZoneId(zoneId)) {
			Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
			return;
		}

		// Created once with the default period and not started here; onResumed or a rate change
		// starts it.
		if (refreshTimer == null) {
			refreshTimer = new RepeatingTimer(refreshCallback, REFRESH_RATE_DEFAULT * 1000);
		}

		// A paused view that already holds an ad skips the request, so ticks during a pause do not
		// fetch.
		if (hasAdReady() && isPaused()) {
			return;
		}

		super.loadAd(zoneId);
	}

	@Override
	protected void showAd() {
		// The previous view is kept until the new one is attached, and only then released.
		MRAIDView oldView = null;
		if (mraidView != null) {
			oldView = mraidView;
		}

		if (bannerData != null) {
			mraidView = createMraidView(bannerData.markup, mraidListener, getContext());
			mraidView.setTransparentBackground(true);
		}

		removeAllViews();

		if (mraidView != null) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, getResources()
							.getDimensionPixelSize(R.dimen.banner_height));
			this.addView(mraidView, layoutParams);
		}

		if (oldView != null) {
			oldView.release();
		}
	}

	@Override
	protected void onPaused() {
		if (refreshTimer != null) {
			refreshTimer.pause();
		}
	}

	@Override
	protected void onResumed() {
		if (autoRefreshEnabled && refreshTimer != null) {
			refreshTimer.start();
		}
	}

	@Override
	protected void onAdReceived(AdInfo adData) throws Exception {
		// Responses of other ad types are ignored.
		if (adData.getType() != BannerData.class) {
			return;
		}

		BannerData banner = (BannerData) adData;

		// Applied before the markup check, so a response with empty markup still updates the
		// refresh period.
		if (refreshRate == REFRESH_RATE_FROM_SERVER) {
			setAutoRefreshRate(banner.refreshRate);
		}

		if (banner.markup == null || banner.markup.isEmpty()) {
			throw new BelvovikError.NoAdException();
		}

		bannerData = banner;
		hasAdReady = true;
		if (belvovikListener != null) {
			belvovikListener.onAdLoaded();
		}
		showAd();
	}

	@Override
	protected void onDestroyed() {
		if (refreshTimer != null) {
			refreshTimer.stop();
			refreshTimer = null;
		}
		// Clears the app listener so no callbacks reach it after destruction.
		setAdListener(null);
		if (mraidView != null) {
			mraidView.release();
		}
	}

	public void setAdListener(BelvovikListener listener) {
		this.listener = listener;
	}

	private void setAutoRefreshEnabled(boolean enabled) {
		if (autoRefreshEnabled == enabled) {
			return;
		}

		autoRefreshEnabled = enabled;
		// Starting or stopping waits for resume while paused, since onResumed and onPaused handle
		// the timer then.
		if (autoRefreshEnabled && !isPaused() && this.refreshTimer != null) {
			this.refreshTimer.start();
		} else if (!autoRefreshEnabled && !isPaused()
				&& this.refreshTimer != null) {
			this.refreshTimer.stop();
		}
	}

	/**
	 * Example: the server sends 30 while the rate is 60, so the timer is stopped and replaced by a
	 * 30000 ms one, which starts if auto refresh is on. A value of 0 disables auto refresh and
	 * leaves the stored rate unchanged.
	 */
	private void setAutoRefreshRate(int seconds) {
		if (this.refreshRate == seconds) {
			return;
		}

		if (seconds != REFRESH_RATE_FROM_SERVER && seconds == 0) {
			setAutoRefreshEnabled(false);
			return;
		}

		this.refreshRate = seconds;
		refreshTimer.stop();
		refreshTimer = new RepeatingTimer(refreshCallback,
				seconds * 1000);
		if (autoRefreshEnabled) {
			refreshTimer.start();
		}
	}

	// //////////////////////////////////////////////////////////////////
	// /// Banner listener //////////////////////////////
	// /////////////////////////////////////////////////////////////////
	private final BelvovikListener innerListener = new BelvovikListener() {
		@Override
		public void onAdLoaded() {
			if (isDestroyed()) {
				return;
			}
			if (listener != null) {
				listener.onAdLoaded();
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

	private MraidCallback mraidListener = new MraidCallback() {
		@Override
		public void onClosed() {
			if (listener != null) {
				listener.onAdClosed();
			}
		}

		@Override
		public boolean isInteractionEnabled() {
			// Banners return false here, while the full-screen interstitial's callback returns
			// true.
			return false;
		}

		@Override
		public void onUrlOpened(String url) {
			if (listener != null) {
				listener.onAdOpened();
			}

			// "opened" is always reported; "left application" only when openLink returns true.
			if (BaseAdView.openLink(getContext(), url, instanceHashCode)
					&& listener != null) {
				listener.onAdLeftApplication();
			}
		}
	};

	private RepeatingTimer.TickListener refreshCallback = new RepeatingTimer.TickListener() {
		@Override
		public void onTick() {
			// Each tick goes through loadAd again, with the zone check and the pause guard.
			loadAd();
		}
	};

	@Override
	public void destroy() {
		super.destroy();
	}

	// //////////////////////////////////////////////////////////////////
	// /// Instance save/restore state //////////////////////////////
	// /////////////////////////////////////////////////////////////////
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable parcelableState = super.onSaveInstanceState();
		return new SavedState(parcelableState, this);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		if (!savedState.hasState) {
			// A SavedState from either constructor sets hasState, so this guards only against an
			// instance built some other way.
			throw new IllegalStateException("No params, nothing to restore");
		}

		setAutoRefreshEnabled(savedState.autoRefresh);
		// A rate the server has not set yet (REFRESH_RATE_FROM_SERVER) keeps the current timer. The
		// restored timer resumes with the saved remaining time.
		if (savedState.refreshRate > 0) {
			this.refreshRate = savedState.refreshRate;
			this.refreshTimer = new RepeatingTimer(refreshCallback,
					savedState.refreshRate * 1000, savedState.remainingMillis);
			if (savedState.autoRefresh) {
				this.refreshTimer.start();
			}
		}

		if (savedState.bannerData != null) {
			// The restored banner takes priority; the in-flight load is cancelled so its response
			// does not replace it.
			if (loadingThread != null) {
				loadingThread.cancel(true);
				loadingThread = null;
			}
			bannerData = savedState.bannerData;
			showAd();
		}
	}

	static class SavedState extends BaseSavedState {
		private boolean autoRefresh;
		private int refreshRate;
		private long remainingMillis;
		private BannerData bannerData;
		private boolean hasState = false;

		private SavedState(Parcelable superState, BelvovikBannerView view) {
			super(superState);
			autoRefresh = view.autoRefreshEnabled;
			this.refreshRate = view.refreshRate;

			if (view.refreshTimer != null) {
				RepeatingTimer t = view.refreshTimer;

				// Sentinel -1 fields choose the case. Never ticked gives the full period. Running
				// measures from the last tick to now. Paused measures up to the pause. Example:
				// period 60000 with the last tick 45000 ms ago gives 15000.
				if (t.lastTickMillis == -1) {
					remainingMillis = t.periodMillis;
				} else if (t.pausedAtMillis == -1) {
					remainingMillis = t.periodMillis
							- (System.currentTimeMillis() - t.lastTickMillis);
				} else {
					remainingMillis = t.periodMillis
							- (t.pausedAtMillis - t.lastTickMillis);
				}
			} else {
				// No timer yet, so nothing remains to count down.
				remainingMillis = 0;
			}

			bannerData = view.bannerData;

			hasState = true;
		}

		private SavedState(Parcel source) {
			super(source);
			// Fields are read in the same order writeToParcel writes them; changing one side needs
			// the same change on the other.
			autoRefresh = source.readByte() != 0;
			refreshRate = source.readInt();
			remainingMillis = source.readLong();
			bannerData = source.readParcelable(AdInfo.class.getClassLoader());

			hasState = true;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeByte((byte) (autoRefresh ? 1 : 0));
			dest.writeInt(refreshRate);
			dest.writeLong(remainingMillis);
			dest.writeParcelable(bannerData, flags);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
