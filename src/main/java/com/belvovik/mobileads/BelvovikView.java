/*
 * Base ad view running the load cycle shared by banners and interstitials. loadAd() reuses or
 * creates an AdRequest carrying the current zone. loadAd(AdRequest) then validates view state and
 * zone, marks the load started and in flight, and calls onLoadActions. When mUrlListener receives
 * a generated URL it creates a BelvovikAdRequest reporting to mRequestStatusListener. That
 * listener stores the returned data, clears isLoading, notifies the public AdListener and hands
 * off to onRequestReadyActions (openAd by default) or onRequestFailedActions. Subclasses supply
 * pause, resume, destroy, openAd and isLoadAllowed.
 */
package com.belvovik.mobileads;

import static com.belvovik.mobileads.BelvovikLog.logD;
import static com.belvovik.mobileads.BelvovikLog.logE;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public abstract class BelvovikView extends FrameLayout {
    static String BELVOVIK_BASEURL         = "https://mob.ads.example/";

    /**
     * Identity suffix for this instance's broadcast actions and the interstitial's instance-id
     * extra; init assigns the same value again.
     */
    int mCurrentHashCode = this.hashCode();
    String mZoneId;
	
	/**
	 * Drives isReady with isLoading and mLastLoadFailed: set when a load passes validation, while
	 * isLoading is cleared by either outcome and mLastLoadFailed is set only by failure.
	 */
	boolean mLoadHasBeenStarted = false;
	boolean isLoading = false;
	boolean mLastLoadFailed = false;
    boolean mInitialCall = false;
	String mUrlData;
    String mRefreshRateData;
    boolean mIsVideo;
    String mHtmlData;
    
    Context mContext;
	
	/**
	 * Interface for listening on the status of a request to load an 
	 * ad from the Belvovik server.
	 */
    public static interface AdListener {
	    /**
	     * Called when the ad is has finished loading from the server.
	     */
	    public void onAdLoaded();
	
	    /**
	     * Called when the loading of the ad failed.
	     *
	     * @param errorCode a errorCode
	     */
	    public void onAdFailedToLoad(int errorCode);
	
	    /**
	     * Called when the ad is being opened.
         * Called only for 'interstitial' ads
	     */
	    public void onAdOpened();

        /**
         * Called when the ad has been closed.
         * Called only for 'interstitial' ads
         */
        public void onAdClosed();

        /**
         * Called when the user has left the app through the ad.
         * Called only for 'interstitial' ads
         */
        public void onAdLeftApplication();
    }
    AdRequest mLastAdRequest;
	
	AdListener mAdListener;
    
    public BelvovikView(Context context) {
    	super(context);
        mContext = context;
        init();
    }

    public BelvovikView(String zoneId, Context context)
    {
        super(context);
        mZoneId = zoneId;
        mContext = context;
        init();
    }

    public BelvovikView (Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
     }

    private void init() {
    	mLoadHasBeenStarted = false;
    	
        mCurrentHashCode = this.hashCode();
        // setWebContentsDebuggingEnabled is static and affects every WebView in the process; it is
        // enabled only on API 21 and above when the host app is debuggable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && isHostAppDebuggable()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private boolean isHostAppDebuggable() {
        Context context = getContext();
        if (context == null || context.getApplicationInfo() == null) {
            return false;
        }
        // A null context or application info counts as not debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    
    // To be implemented by children
    
    /**
     * This should be called from the hosting View's onPause.
     * See BelvovikBannerView and BelvovikInterstitial to see how this
     * is done
     */
    public abstract void pause ();
    
    /**
     * This should be called from the hosting View's onResume.
     * See BelvovikBannerView and BelvovikInterstitial to see how this
     * is done
     */
    public abstract void resume ();
    
    /**
     * This should be called from the hosting View's onDestroy.
     * See BelvovikBannerView and BelvovikInterstitial to see how this
     * is done
     */
    public abstract void destroy ();

    /**
     * Shows the loaded ad.
     */
    abstract void openAd();

    /**
     * Checks if the View is allowed to do its loading action.
     *
     * @return true if it is in right state to load ad.
     */
    abstract boolean isLoadAllowed();
    
    /**
     * The intended way to check whether an ad can be loaded and displayed.
     * A false will usually accompany a previously logged error when loading
     * an ad.
     * 
     * @return true if the content retrieved successfully and the ad is good to show.
     */
    public boolean isReady() {
    	// True only once a load has started, is no longer in flight and did not fail; before any
    	// load it is false.
    	return mLoadHasBeenStarted && !isLoading && !mLastLoadFailed;
    }

    /**
     * Set the Zone ID the ad is about to be requested for.
     * 
     * @param	zoneId		The Zone ID this Ad should be requested for.
     */
    public void setZoneId(String zoneId) {
        mZoneId = zoneId;
    }
    
    /**
     * Returns the currently set Zone ID.
     * 
     * @return	The Zone ID string.
     */
    public String getZoneId() {
    	return mZoneId;
    }
 
    // mUrlListener

    AdRequest.RequestUrlListener mUrlListener = new AdRequest.RequestUrlListener() {
        @Override
        public void onUrlGeneratedListener(String url) {
            logD(null, "URL generated, will make request");
            // Each generated URL creates a new BelvovikAdRequest against the base URL, and
            // mRequestStatusListener receives its success or failure.
            new BelvovikAdRequest(mContext, BELVOVIK_BASEURL, url, mRequestStatusListener);
        }
    };
    
    // mRequestStatusListener
    
    /**
     * Interface listening for the success of the request to retrieve
     * the data from the Belvovik server.
     */
    private BelvovikRequestStatusListener mRequestStatusListener = new BelvovikRequestStatusListener()  {
    	@Override
        public void onRequestReadyListener(String url, String html, String refreshRate, boolean isVideo) {
        	// Both flags change before any callback, so isReady is already true when onAdLoaded
        	// runs.
        	mLastLoadFailed = false;

            isLoading = false;
	
	        logD(null, "The request returned success");
	        
	        // The data is valid. An ad will be shown if possible.
	        mUrlData = url;
	        mHtmlData = html;
            mRefreshRateData = refreshRate;
            mIsVideo = isVideo;

	        logD (null, "Returned url:  " + url);
	        logD (null, "Returned html: " + html);
            logD (null, "Returned refresh rate: " + refreshRate);
            logD (null, "Returned is video? : " + isVideo);

	        if (mAdListener != null) {
	            mAdListener.onAdLoaded();
	        }
	        // Runs after the public listener, so in the default path onAdLoaded comes before
	        // openAd.
	        onRequestReadyActions();
        }

        
        @Override
        public void onRequestFailedListener(int errorCode) {
        	// URL and HTML from an earlier success are kept on failure; only the flags change.
        	mLastLoadFailed = true;

        	isLoading = false;
	
	        logD(null, "The request failed");
	        
	        if (mAdListener != null) {
	            mAdListener.onAdFailedToLoad(errorCode);
	        }
	        onRequestFailedActions();
		}
    };

    // To be implemented by children
    void onRequestReadyActions() {
    	openAd();
    }

    void onRequestFailedActions() {}

    /**
     * Loads an ad for the given request after checking the view state and the Zone ID.
     *
	 * @param adRequest
     */
    void loadAd (AdRequest adRequest) {
        // An in-flight load, an invisible view or a null request return quietly, whereas a bad
        // zone ID throws IllegalArgumentException.
        if (isLoading) {
            return;
        }

        if (getVisibility() != View.VISIBLE) {
            logE(null, "Trying to load an ad on an invisible view.");
            return;
        }

    	if (adRequest == null) {
    		logE(null, "Trying to load with null AdRequest.");
    		return;
    	}
    	
    	if (adRequest.getZoneId() == null) {
    		throw new IllegalArgumentException("Invalid Zone ID : null.");
        }
        else if (adRequest.getZoneId().isEmpty()) {
            throw new IllegalArgumentException("Invalid Zone ID : empty.");
        }
        else
        {
            // Only text parseable as a long passes: "12345" is accepted, "abc" or "12.5" throws,
            // and "-7" is accepted because parseLong allows a sign.
            try {
                // Checking if the zoneId can be converted to
                // long data type to check if it's a number.
                Long.parseLong(adRequest.getZoneId());
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Invalid Zone ID : not a number.");
            }
        }
        
        if (adRequest.shouldSetListener()) {
            adRequest.setUrlListener(mUrlListener);
        }
    	
        logD(null, "Start loading ad...");
        // Set before onLoadActions, so isReady is false and further loads return early while the
        // request is in flight.
        mLoadHasBeenStarted = true;
        isLoading = true;
	
        // Kept before prepareImpressionURL so the parameterless loadAd reuses this same request
        // object next time.
        mLastAdRequest = adRequest;
        mLastAdRequest.prepareImpressionURL();
	
        onLoadActions();
    }
    
    AdRequest getLastAdRequest() {
    	return mLastAdRequest;
    }
    
    /**
     * Loads an ad for the current Zone ID, reusing the last AdRequest or
     * creating a new one if there is none.
     */
    public void loadAd() {
    	if (mLastAdRequest == null) {
            mLastAdRequest = new AdRequest(mContext);
        }
        // The zone is written onto the request on every call, so a setZoneId change takes effect
        // on the next load.
        mLastAdRequest.setZoneId(mZoneId);
        loadAd (mLastAdRequest);
    }

    // To be implemented by children
    void onLoadActions () {
	    logD(null, "...on load actions");
    }
    

    /**
     * Sets the internal listener for Ad-specific events.
     * 
     * @param listener The listener to set.
     */
    public void setAdListener(AdListener listener) {
    	// A null listener is allowed; every callback site checks for it.
    	mAdListener = listener;
    }
}
