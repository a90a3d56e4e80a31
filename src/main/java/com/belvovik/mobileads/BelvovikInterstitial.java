/*
 * Full-screen ad type that loads like the base view but does not show itself when the load
 * completes. onRequestReadyActions is empty, so the host must call showAd, which launches
 * BelvovikInterstitialActivity with the loaded HTML, URL and video flag. Results come back as
 * local broadcasts whose action names end with this instance's mCurrentHashCode, so only this
 * instance reacts. resume registers the receiver, and it is removed on destroy or when the close
 * broadcast arrives. URL and HTML survive view state save and restore through SavedState.
 */
package com.belvovik.mobileads;

import static com.belvovik.mobileads.BelvovikLog.logD;
import static com.belvovik.mobileads.BelvovikLog.logE;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Public class for launching an interstitial.
 */
public class BelvovikInterstitial extends BelvovikView{
	/**
	 * CLOSED and CLICKED act as broadcast action prefixes with mCurrentHashCode appended, while
	 * the rest are extra keys on the launch Intent.
	 */
	static final String INTERSTTITIAL_CLOSED      = "com.belvovik.mobileads.InterstitialActivity.closed";
	static final String INTERSTTITIAL_HTML        = "com.belvovik.mobileads.InterstitialActivity.html";
	static final String INTERSTTITIAL_INSTANCE_ID = "com.belvovik.mobileads.InterstitialActivity.instanceid";
	static final String INTERSTTITIAL_URL         = "com.belvovik.mobileads.InterstitialActivity.url";
	static final String INTERSTTITIAL_CLICKED     = "com.belvovik.mobileads.InterstitialActivity.click";
    static final String INTERSTTITIAL_VIDEO       = "com.belvovik.mobileads.InterstitialActivity.video";

	public BelvovikInterstitial(Context context) {
		super(context);
		logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
		init();
	}

	// Use this constructor.
	public BelvovikInterstitial(String zoneId, Context context) {
		super(zoneId, context);

		logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
		// The base constructor already stores this zone ID; the assignment repeats the same value.
		mZoneId = zoneId;
		init();
	}

    /*
     * This constructor is used when classes are instatiated from layout xml files
     * With this type of construct, you have to run the loadAd() method manually.
     */
	public BelvovikInterstitial(Context context, AttributeSet attrs) {
		super(context, attrs);

		logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");

        // Get the Zone ID set through XML.
        if (attrs != null)
        {
            // Only the first attribute named exactly zone_id is used, matched by raw name; without
            // it mZoneId stays null until setZoneId is called.
            for (int i = 0; i < attrs.getAttributeCount(); i++)
            {
                if (attrs.getAttributeName(i).equals("zone_id")) {
                    mZoneId = attrs.getAttributeValue(i);
                    break;
                }
            }
        }

        init();
	}
	
	private void init() {
		logD("[INTERSTITIAL]", "[INIT] -----------------------------------------------");
	}

    /**
     * Shows if video is supported
     * @return isVidSupp
     */
    public boolean isVideoSupported ()
    {
        boolean isVidSupp = false;
        // KITKAT is API level 19, so devices on that level or newer report video support.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            isVidSupp = true;
        }
        return isVidSupp;
    }

    /**
     * This should be called from the hosting View's onPause.
     * See BelvovikBannerView and BelvovikInterstitial to see how this
     * is done
     */
    public void pause() {
        logD("[INTERSTITIAL]", "[PAUSE] ----------------------------------------------");
        logD("[INTERSTITIAL]", "The interstitial is pausing...");
        // Pausing only clears the loading flag; the receiver stays registered, so close and click
        // broadcasts still arrive while paused.
        isLoading = false;
    }

    /**
     * This should be called from the hosting View's onResume.
     */
    public void resume() {
        logD("[INTERSTITIAL]", "[RESUME] --------------------------------------------");
        logD("[INTERSTITIAL]", "The interstitial is resuming...");
        isLoading = false;

        // Close, left-app and click actions are matched with the mCurrentHashCode suffix, which
        // openAd also sends as the instance-id extra, so only this instance's broadcasts arrive.
        IntentFilter f = new IntentFilter();
        f.addAction(INTERSTTITIAL_CLOSED+mCurrentHashCode);
        f.addAction("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp"+mCurrentHashCode);
        f.addAction(INTERSTTITIAL_CLICKED+mCurrentHashCode);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(messageReceiver, f);
    }

    /**
     * This should be called from the hosting View's onDestroy.
     */
    public void destroy() {
        logD("[INTERSTITIAL]", "[DESTROY] --------------------------------------------");
        logD("[INTERSTITIAL]", "The interstitial is being destroyed...");
        isLoading = false;
        // Pairs with the registration in resume; after destroy no ad or click callbacks are
        // delivered.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(messageReceiver);
	}

    @Override
    boolean isLoadAllowed() {
        // Only an in-flight load blocks a new one; visibility and zone checks happen in the base
        // loadAd(AdRequest).
        return !isLoading;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void loadAd() {
		logD("[INTERSTITIAL]", "[LOAD AD] --------------------------------------------");
        // While mInitialCall is set, only the intention to load is recorded and no request is
        // sent.
        if (mInitialCall) {
            mLoadHasBeenStarted = true;
            logD("[INTERSTITIAL]", "It is first load, resume will handle it to make sure the state is kept.");
            return;
        }
        if (isLoadAllowed()) {
            logD("[INTERSTITIAL]", "Will really load...");
            super.loadAd();
        }
	}

	@Override
	protected void onRequestReadyActions() {
		logD("[INTERSTITIAL]", "[ON REQ READY ACTION] --------------------------------");
	}

	/**
	 * Shows ad on screen.
	 */
	@Override
	protected void openAd() {
		logD("[INTERSTITIAL]", "[OPEN AD] --------------------------------------------");
		// Nothing is shown while a load is in flight or without HTML, so showAd before onAdLoaded
		// does nothing.
		if (isLoading) return;
		
		if (mHtmlData != null && !mHtmlData.isEmpty()) {
			Intent i = new Intent(mContext, BelvovikInterstitialActivity.class);
			i.putExtra(INTERSTTITIAL_HTML, mHtmlData);
			i.putExtra(INTERSTTITIAL_INSTANCE_ID, mCurrentHashCode);
			i.putExtra(INTERSTTITIAL_URL, mUrlData);
            i.putExtra(INTERSTTITIAL_VIDEO, mIsVideo);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity;
            // SINGLE_TOP reuses the activity if it is already on top instead of stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // onAdOpened fires before the launch is attempted, so it is called even when the
            // activity cannot be found.
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
			
			try {
				mContext.startActivity(i);
			} catch (ActivityNotFoundException anfe) {
				logE ("[INTERSTITIAL]", "BelvovikInterstitialActivity.class not found. Did you declare BelvovikInterstitialActivity in your manifest?");
			}
		} else {
			logE("[INTERSTITIAL]", "Error - cannot render Interstitial with missing HTML data returned from server. Data: " + mHtmlData);
		}
	}

    /**
     * Public method for showing the interstitial on demand. Internally
     * calls openAd.
     */
    public void showAd() {
        openAd();
    }

    /**
     * Receiver for the broadcast message sent by the interstitial through LocalBroadcastManager.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        /**
         * Overwrite the listener's onReceive method to check if the correct intent is received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String type = intent.getAction();
            logD("[INTERSTITIAL]", "The received intent has hashcode: " + type);
            // A click goes to mClickListener, while close and left-app go to mAdListener.
            if (type.equals(INTERSTTITIAL_CLOSED + mCurrentHashCode)) {
                if (mAdListener != null) {
                    logD("[INTERSTITIAL]", "The received intent called for CLOSE");
                    mAdListener.onAdClosed();
                }
            } else if (type.equals("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode)) {
                if (mAdListener != null) {
                    logD("[INTERSTITIAL]", "The received intent called for LEFT APP");
                    mAdListener.onAdLeftApplication();
                }
            } else if (type.equals(INTERSTTITIAL_CLICKED + mCurrentHashCode)){
                if (mClickListener != null) {
                    logD("[INTERSTITIAL]", "The received intent called for CLICK");
                    mClickListener.onClick(BelvovikInterstitial.this);
                }
            }

            // Clean-up once the ad is closed; a click or left-app is followed by the close
            if (type.equals(INTERSTTITIAL_CLOSED + mCurrentHashCode)) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(messageReceiver);
            }
        }
    };
	
	@Override
    public Parcelable onSaveInstanceState() {
		logD("[INTERSTITIAL]", "[SAVE STATE] -----------------------------------------");
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        // Put what you need into ss

        ss.urlData = mUrlData;
        ss.htmlData = mHtmlData;
        
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    	logD("[INTERSTITIAL]", "[RESTORE STATE] --------------------------------------");
        // The cast expects the state produced by this class's onSaveInstanceState; any other
        // Parcelable throws ClassCastException.
        SavedState ss = (SavedState)state;

        super.onRestoreInstanceState(ss.getSuperState());

        mUrlData = ss.urlData;
        mHtmlData = ss.htmlData;
    }

    private static class SavedState extends BaseSavedState {
        String htmlData;
        String urlData;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Restore what you need
            urlData = in.readString();
            htmlData = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            
            // Write what you need
            out.writeString(urlData);
            out.writeString(htmlData);
        }

        /**
         * Android uses this creator to rebuild SavedState from a Parcel when view state is
         * restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Set onClick listener on the interstitial.
     * Assign an OnClickListener to listen for clicks on the Interstitial.
     *
     * @param	l	The OnClickListener that will listen for clicks on this BelvovikInterstitial.
     * @see OnClickListener#onClick(View)
     */
    public void setOnClickListener (OnClickListener l) {
        // Replaces View's setOnClickListener without calling super, so the listener runs only on
        // the click broadcast from the interstitial activity, with this view as argument.
        mClickListener = l;
    }

    OnClickListener mClickListener;
}
