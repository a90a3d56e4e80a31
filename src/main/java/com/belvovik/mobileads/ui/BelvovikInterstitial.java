package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.BelvovikReward;
import com.belvovik.mobileads.AdLoadTask;
import com.belvovik.mobileads.AdLoadListener;
import com.belvovik.mobileads.BaseAdView;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.InterstitialData;
import com.belvovik.mobileads.models.VASTWrapper;
import com.belvovik.mobileads.models.VideoData;

public final class BelvovikInterstitial {
	private final String logTag = BelvovikInterstitial.class.getSimpleName();
	/**
	 * Captured once so the broadcast action suffixes and the extra passed to BelvovikActivity carry
	 * the same value, and only broadcasts tagged for this instance match.
	 */
	private final int viewHash = this.hashCode();
	
	private AdLoadTask loader;
	private String zoneId;
	private AdInfo adInfo;
	BelvovikListener adListener;
	RewardListener rewardListener;
	private LocalBroadcastManager broadcastManager;
	
	/** @return The zone id, which is used to retrieve ads for this Interactive Interstitial.*/
	public final String getZoneId(){
		return zoneId;
	}
	
	/** Sets the zone id to be used to retrieve ads for this Interactive Interstitial.
	 * It is mandatory to set this property before calling {@link #loadAd(Activity)}.*/
	public final void setZoneId(String id){
		zoneId = id;
	}

	/**
	 * Starts task to load Interactive Interstitial ad.
	 * Zone ID should be defined before making this call.
	 * Example: <br>
	 * <code>
	 * BelvovikInterstitial ad = new BelvovikInterstitial();
	 * ad.setZoneId("ZoneId: e.g. 12345678");
	 * ad.setAdListener(listenerObject);
	 * ad.loadAd(Activity);
	 * </code>
	 * @param in - Instance of the activity for which the ad needs to be retrieved.
	 */
	public final void loadAd(Activity in){
		//reset cache
		adInfo = null;
		
		// In test mode the configured zone id is ignored and a fixed one is requested instead.
		final String zoneId = Belvovik.isTestMode() ? "1252998" : getZoneId();
		if(!Belvovik.isValidZoneId(zoneId)){
			Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
			return;
		}
		// loader is cleared on success and on failure, so a non-null loader normally means a
		// request is still running. A new one passes this check only if the old task is both
		// finished and cancelled.
		if(loader != null && (loader.getStatus() != AsyncTask.Status.FINISHED || !loader.isCancelled())){
			Log.d("[Belvovik_SDK]", "Ad is already loading");
			return;
		}
		
		loader = new AdLoadTask(in);
		loader.listener = new AdLoadListener() {
			@Override
			public <T extends AdInfo> void onAdLoaded(T ad) {
				try {
					adInfo = ad;
					if(BelvovikInterstitial.this.adListener != null){
						// Listener callbacks always run on the main thread. From any other thread
						// they are posted to the main looper.
						if (Looper.getMainLooper() != Looper.myLooper()) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BelvovikInterstitial.this.adListener.onAdLoaded();
                                }
                            });
						} else {
                            BelvovikInterstitial.this.adListener.onAdLoaded();
                        }

					}
				} catch (Exception ex) {
					// An exception thrown here, including one from the listener, is reported as a
					// load failure. onAdFailed also clears the loader.
					onAdFailed(BaseAdView.getBelvovikErrorFrom(ex));
					return;
				}
				// Clearing the loader lets the next loadAd start a new request.
				loader = null;
			}

			@Override
			public void onAdFailed(BelvovikError error) {
				loader = null;
				notifyAdFailed(error);
			}
		};
		
		loader.execute(zoneId);
	}
	
	/** Displays the Interactive Interstitial to the user. To make sure the ad is ready
	 * to be displayed, check {@link #isReady()}.
	 * Example:<br>
	 * <code>
	 * if(adInstance.isReady()){
	 * 		adInstance.showAd(Activity);
	 * }</code>
	 * <br><br>!!! WARNING !!! {@link BelvovikActivity} has to be declared in your manifest file inside &lt;application&gt; section.
	 * @param in - Instance of the activity displaying this ad
	 */
	public final void showAd(Activity in){
        // The check is static on BelvovikActivity, so it covers full-screen ads from every instance,
        // not just this one.
        if(BelvovikActivity.isShowing()){
            Log.e("[Belvovik_SDK]", "Can't display more than one full screen ad at same time");
            notifyAdFailed(BelvovikError.ALREADY_DISPLAYED);
            return;
        }else if(!isReady()){
			Log.e("[Belvovik_SDK]", "You need to request ad and wait for it to be loaded before trying to display it");
			notifyAdFailed(BelvovikError.NOT_READY);
			return;
		}
		
		// The extra's key is the simple class name of the ad's type. Any AdInfo that is neither
		// type returns without a listener callback.
		String extra = null; 
		if(adInfo instanceof InterstitialData){
			extra = InterstitialData.class.getSimpleName();
		} else if(adInfo instanceof VideoData){
			extra = VideoData.class.getSimpleName();
		} else {
			Log.e("[Belvovik_SDK]", "Wrong ad type or invalid zone ID");
            return;
		}
		
		//start broadcast listener
		broadcastManager = LocalBroadcastManager.getInstance(in);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.closed"+viewHash);
		filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp"+viewHash);
		filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.opened"+viewHash);
		filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.error"+viewHash);
		filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.reward"+viewHash);
		broadcastManager.registerReceiver(closeReceiver, filter);
		
		Intent intent = new Intent(in, BelvovikActivity.class);
		intent.putExtra("com.belvovik.mobileads.AD_ZONE_TAG", getZoneId());
		intent.putExtra(extra, adInfo);
		// The same hash that suffixes the filtered actions.
		intent.putExtra("view_hash_extra", viewHash);
		in.startActivity(intent);
	}
	
	/** Cancels the loader, removes the ad listener and unregisters the broadcast receiver.*/
	public final void destroy(){
		// Clearing the listener first drops any callback that arrives while the loader is being
		// cancelled.
		adListener = null;
		if(loader != null){
			loader.cancel(true);
			loader = null;
		}
		unregisterReceiver();
	}
	
	/** Plug your implementation of {@link BelvovikListener} so you can get callbacks
	 * from this Interactive Interstitial instance.*/
	public final void setAdListener(BelvovikListener in){
		this.adListener = in;
	}

	/** @return true if the ad has been loaded and can be displayed to the user. */
	public final boolean isReady(){
		// loadAd resets adInfo first, so this is false while a new load is running.
		return adInfo != null;
	}
	
	private BroadcastReceiver closeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            try {
                if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + viewHash)) {
                    if (adListener != null) adListener.onAdClosed();
                    // Only the closed action unregisters. The other actions keep the receiver for
                    // later events of the same display.
                    unregisterReceiver();
                } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + viewHash)) {
                    if (adListener != null) adListener.onAdLeftApplication();
                } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.opened" + viewHash)) {
                    if (adListener != null) adListener.onAdOpened();
                } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.error" + viewHash)) {
                    // Display errors reach the listener as REQUEST_FAILED through
                    // onAdFailedToLoad.
                    notifyAdFailed(BelvovikError.REQUEST_FAILED);
                } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.reward" + viewHash)) {
                    if (rewardListener != null) rewardListener.onReward(getReward());
                }
            } catch (NullPointerException ex){
                // a missing action or a listener cleared meanwhile is ignored
            }
		}
	};

	void notifyAdFailed(final BelvovikError error){
		// This is a no-op without a listener. Off the main thread the callback is posted, and
		// adListener is read again when it runs.
		if(adListener == null) return;
		if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BelvovikInterstitial.this.adListener.onAdFailedToLoad(error);
                }
            });
        } else {
            adListener.onAdFailedToLoad(error);
        }
	}
	
	private void unregisterReceiver(){
		// Returns early when nothing is registered, so a close followed by destroy unregisters
		// only once.
		if(broadcastManager == null) return;
		broadcastManager.unregisterReceiver(closeReceiver);
		broadcastManager = null;
	}
	
	@Nullable
	final BelvovikReward getReward(){
		// A reward exists only for VideoData with hasReward set. Every other ad gives null.
		VASTWrapper.Reward vastReward = (!(this.adInfo instanceof VideoData)) ? null : 
			((!((VideoData)this.adInfo).hasReward) ? null : ((VideoData)this.adInfo).getReward());
			
		BelvovikReward reward = vastReward == null ? null : 
			new BelvovikReward(vastReward.virtualCurrency, vastReward.rewardPerView, vastReward.virtualCurrencyImage);
		return reward;
	}
	
	/**
	 * Package-private and set directly by BelvovikRewardedVideo. It is called on the reward
	 * broadcast.
	 */
	interface RewardListener {
		void onReward(BelvovikReward reward);
	}
}
