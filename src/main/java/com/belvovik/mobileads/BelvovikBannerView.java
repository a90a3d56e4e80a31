/*
 * Shows server-supplied HTML ad markup in an MRAIDView and reloads it on a timer whose running
 * state follows the view's visibility, the auto-refresh switch and whether the app has asked to
 * load. A loadAd() before the first resume() only records the request. resume() clears the
 * first-call flag, replays that request and registers the receiver for browser closed and left-app
 * broadcasts. Each load must pass isLoadAllowed(). The overridden hooks onRequestReadyActions()
 * and onRequestFailedActions() render the ad and restart the timer, and the timer's expiry calls
 * loadAd() again. The received URL, HTML and timer values survive view recreation through
 * SavedState.
 */
package com.belvovik.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.nexage.sourcekit.mraid.MRAIDView;
import org.nexage.sourcekit.mraid.MRAIDViewListener;
import org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class BelvovikBannerView extends BelvovikView {
    /**
     * Sentinel for setAutoRefreshRate(): when the publisher rate equals it and the server reports
     * refresh off, onRequestReadyActions() leaves the timer stopped.
     */
    public static final int AUTO_REFRESH_RATE_FROM_SERVER = -1;
    /**
     * Floor in seconds for a server rate; a parsed value below it, such as 10, is replaced by the
     * default rate.
     */
    public static final int MINIMUM_REFRESH_RATE = 30; // seconds
    public static final int DEFAULT_REFRESH_RATE = 60; // seconds

    /**
     * Static, so every banner instance shares it; init() resets both values to the constants each
     * time a banner is built.
     */
    static int MINIMUM_REFRESH_RATE_TO_USE = MINIMUM_REFRESH_RATE; // seconds
    static int DEFAULT_REFRESH_RATE_TO_USE = DEFAULT_REFRESH_RATE; // seconds

    MRAIDView mraidView;

    /**
     * Feature names handed to the MRAIDNativeFeatureManager that is created when the ad asks to
     * open a browser.
     */
    private static final ArrayList<String> mSupportedNativeFeaturesList = new ArrayList<>();
    static {
        mSupportedNativeFeaturesList.add("inlineVideo");
    }

    /**
     * Runs when the timer expires and calls loadAd(), which still has to pass isLoadAllowed()
     * before a request is made.
     */
    AutoRefreshTimer.TimerListener mTimeOutListener;
    AutoRefreshTimer mAutoRefreshTimer;

    /**
     * Supplies the layout params used for every MRAIDView added in openAd().
     */
    BelvovikBannerViewSizeProvider mBelvovikBannerViewSizeProvider = new BelvovikBannerViewSizeProvider();


    public BelvovikBannerView(Context context) {
        super(context);

        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");

        init();
    }

    public BelvovikBannerView(String zone_id, Context context) {
        super(zone_id, context);

        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");

        mZoneId = zone_id;
        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");

        // The first attribute named zone_id wins; if none matches, mZoneId keeps whatever the
        // superclass constructor set.
        if(attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equals("zone_id")) {
                    mZoneId = attrs.getAttributeValue(i);
                    break;
                }
            }
        }
        init();
    }

    private void init() {
        BelvovikLog.logD("[BANNER]", "[INIT] -----------------------------------------------------");

        // Marks that resume() has not run yet, so until then loadAd() only records intent.
        mInitialCall = true;

        MINIMUM_REFRESH_RATE_TO_USE = MINIMUM_REFRESH_RATE;
        DEFAULT_REFRESH_RATE_TO_USE = DEFAULT_REFRESH_RATE;

        mAutoRefreshTimer = new AutoRefreshTimer();

        mTimeOutListener = new AutoRefreshTimer.TimerListener() {
            @Override
            public void onTimerFinished() {
                BelvovikLog.logD("[BANNER]", "Timer finished. Will reload...");

                loadAd();
            }
        };

        mAutoRefreshTimer.setListener(mTimeOutListener);
        // Seeds the timer with the visibility at construction; setVisibility() keeps it current
        // afterwards.
        mAutoRefreshTimer.setViewVisibilityState(getVisibility() == View.VISIBLE);
    }

    @Override
    public void pause() {
        BelvovikLog.logD("[BANNER]", "[PAUSE] ----------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is pausing...");

        mAutoRefreshTimer.pause();
        isLoading = false;
    }

    @Override
    public void resume() {
        BelvovikLog.logD("[BANNER]", "[RESUME] ---------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is resuming...");

        mAutoRefreshTimer.resume();
        isLoading = false;

        // The actions carry mCurrentHashCode as a suffix, so the receiver matches only actions
        // carrying this banner's code.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.nexage.sourcekit.mraid.MRAIDBrowser.closed" + mCurrentHashCode);
        intentFilter.addAction("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode);

        // Registered on every resume() because the receiver unregisters itself after each message
        // it handles.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, intentFilter);

        // Replays a loadAd() that arrived before the first resume(). The flag is cleared first so
        // that the replayed call gets past the mInitialCall check in loadAd().
        if(mInitialCall) {
            mInitialCall = false;

            if(mLoadHasBeenStarted) {
                loadAd();
            }
        }
    }

    @Override
    public void destroy() {
        BelvovikLog.logD("[BANNER]", "[DESTROY] --------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is being destroyed...");

        mAutoRefreshTimer.stop();
        isLoading = false;

        // Pairs with the registration made in resume().
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    public void setAutoRefreshEnabled(boolean enabled) {
        BelvovikLog.logD("[BANNER]", "[SET RATE ENABLED] -----------------------------------------");

        // Compared before the setter runs, so a repeated call with the same value falls through to
        // the no-action branch.
        boolean isStateReallyChanged = mAutoRefreshTimer.getAutoRefreshEnabled() != enabled;
        mAutoRefreshTimer.setAutoRefreshEnabled(enabled);
        BelvovikLog.logD("[BANNER]", "Set auto refresh enabled: " + enabled);

        // We can start the timer only if pub has mentioned the intention to do it
        if(!mLoadHasBeenStarted) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume or start actions because there is no intention" +
                    " to load the banner from the application yet.");
            return;
        }

        // We can start the timer only when the banner is visible
        if(getVisibility() != View.VISIBLE) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume actions because the banner is not visible.");
            return;
        }

        // Separates a countdown that can be resumed from one that has expired or never started,
        // which needs a fresh load.
        boolean hasTimeLeft = mAutoRefreshTimer.hasTimeLeftToResume();

        BelvovikLog.logD("[BANNER]", "Will take 'on enable/disable' actions...");
        BelvovikLog.logD("[BANNER]", "- for PAUSE: " + (!enabled && hasTimeLeft && isStateReallyChanged) +
                " : (disabled) " + !enabled + " - (has time left) " + hasTimeLeft + " - (changed state) " + isStateReallyChanged);
        BelvovikLog.logD("[BANNER]", "- for RESUME: " + (enabled && isStateReallyChanged) +  " : (enabled) " + enabled +
                " - (changed state) " + isStateReallyChanged);

        // Enabled and changed with time left resumes; enabled and changed with no time left loads
        // now; disabled and changed pauses whether or not time is left; unchanged does nothing.
        // For example, re-enabling after the countdown reached zero calls loadAd().
        if(enabled && isStateReallyChanged && hasTimeLeft) {
            BelvovikLog.logD("[BANNER]", "...will resume.");
            mAutoRefreshTimer.resume();
        } else if(enabled && isStateReallyChanged) {
            BelvovikLog.logD("[BANNER]", "...will start.");
            loadAd();
        } else if(isStateReallyChanged){
            BelvovikLog.logD("[BANNER]", "...will pause.");
            mAutoRefreshTimer.pause();
        } else {
            BelvovikLog.logD("[BANNER]", "...no actions.");
        }
    }

    public boolean isAutoRefreshEnabled() {
        return mAutoRefreshTimer.getAutoRefreshEnabled();
    }

    public void setAutoRefreshRate(int autoRefreshSeconds) {
        BelvovikLog.logD("[BANNER]", "[SET RATE] -------------------------------------------------");

        // Takes seconds, or AUTO_REFRESH_RATE_FROM_SERVER to follow the server's value.
        mAutoRefreshTimer.setAutoRefreshRate(autoRefreshSeconds);
    }

    public int getAutoRefreshRate() {
        // The timer's value is divided by 1000, so a stored 60000 reads back as 60 seconds.
        return (mAutoRefreshTimer.getAutoRefreshRate() / 1000);
    }

    @Override
    void onLoadActions() {
        super.onLoadActions();

        BelvovikLog.logD("[BANNER]", "[ON LOAD ACTIONS] ------------------------------------------");

        mAutoRefreshTimer.reset();
    }

    @Override
    void onRequestReadyActions() {
        BelvovikLog.logD("[BANNER]", "[ON REQ READY ACTIONS] -------------------------------------");

        // These fallbacks stay in force when parsing fails: refresh off, 0 seconds.
        int autoRefreshSeconds = 0;
        boolean autoRefreshEnabled = false;
        try {
            autoRefreshSeconds = Integer.parseInt(mRefreshRateData);
            autoRefreshEnabled = autoRefreshSeconds > 0;
        } catch (NumberFormatException e) {
            BelvovikLog.logE("[BANNER]", "Cannot parse refresh rate from server : " + mRefreshRateData +
                ". Reason : " + e.getLocalizedMessage());
        }

        // Worked values: "45" starts the timer at 45 s; "10" counts as enabled but is below 30, so
        // 60 s is used; "0" or unparsable text gives refresh off with 60 s.
        if(autoRefreshSeconds < MINIMUM_REFRESH_RATE) {
            autoRefreshSeconds = DEFAULT_REFRESH_RATE_TO_USE;
        }

        // Rendering happens before the possible early return, so the ad shows even when refreshing
        // stays off.
        openAd();

        // The server's 'off' is obeyed only when the publisher chose
        // AUTO_REFRESH_RATE_FROM_SERVER. With any other publisher setting, the timer still starts,
        // at 60 s for a server value of 0.
        if(mAutoRefreshTimer.getAutoRefreshRateSetFromPub() == AUTO_REFRESH_RATE_FROM_SERVER && !autoRefreshEnabled) {
            BelvovikLog.logE("[BANNER]", "Auto refreshing will not start. AUTO REFRESH RATE FROM SERVER has been " +
                "selected and the server has returned that the auto refreshing is disabled.");
            return;
        }

        mAutoRefreshTimer.start(autoRefreshSeconds);
    }

    @Override
    void onRequestFailedActions() {
        BelvovikLog.logD("[BANNER]", "[ON REQ FAILED ACTIONS] ------------------------------------");
        // After a failed request the timer is forced to the default rate, 60 s unless the static
        // was changed, so the banner tries again later.
        mAutoRefreshTimer.forceStartFor(DEFAULT_REFRESH_RATE_TO_USE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Read before super.setVisibility(), because afterwards getVisibility() already returns
        // the new value and every call would look like no change.
        boolean isVisibilityReallyChanged = getVisibility() != visibility;
        super.setVisibility(visibility);

        BelvovikLog.logD("[BANNER]", "[SET VISIBILITY] -------------------------------------------");
        String strVisibility = "UNKNOWN";
        switch (visibility) {
            case View.VISIBLE:
                strVisibility = "VISIBLE";
                break;
            case View.INVISIBLE:
                strVisibility = "INVISIBLE";
                break;
            case View.GONE:
                strVisibility = "GONE";
                break;
        }
        BelvovikLog.logD("[BANNER]", "Setting visibility to: " + strVisibility);

        // Updated before the guards, so the timer tracks visibility even when no load was
        // requested or refresh is off.
        mAutoRefreshTimer.setViewVisibilityState(visibility == View.VISIBLE);

        // We can start the timer only if pub has mentioned the intention to do it
        if(!mLoadHasBeenStarted) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume or start actions because there is no intention" +
                    " to load the banner from the application yet.");
            return;
        }

        // We can start the timer only when the auto refresh is enabled
        if(!mAutoRefreshTimer.getAutoRefreshEnabled()) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume actions because the auto refresh option is disabled.");
            return;
        }

        boolean hasTimeLeft = mAutoRefreshTimer.hasTimeLeftToResume();

        BelvovikLog.logD("[BANNER]", "Will take 'on visibility changed' actions...");
        BelvovikLog.logD("[BANNER]", "- for PAUSE: " + (visibility != View.VISIBLE && hasTimeLeft && isVisibilityReallyChanged) +
                " : (not visible) " + (visibility != View.VISIBLE) + " - (has time left) " + hasTimeLeft +
                " - (changed visibility) " + isVisibilityReallyChanged);
        BelvovikLog.logD("[BANNER]", "- for RESUME: " + (visibility == View.VISIBLE && isVisibilityReallyChanged) +  " : (visible) " +
                (visibility == View.VISIBLE) + " - (changed visibility) " + isVisibilityReallyChanged);

        // Same table as in setAutoRefreshEnabled(), with VISIBLE in place of enabled: shown again
        // with time left resumes, shown with none loads, hidden pauses, unchanged does nothing.
        if(visibility == View.VISIBLE && isVisibilityReallyChanged && hasTimeLeft) {
            BelvovikLog.logD("[BANNER]", "...will resume.");
            mAutoRefreshTimer.resume();
        } else if(visibility == View.VISIBLE && isVisibilityReallyChanged) {
            BelvovikLog.logD("[BANNER]", "...will start.");
            loadAd();
        } else if(isVisibilityReallyChanged){
            BelvovikLog.logD("[BANNER]", "...will pause.");
            mAutoRefreshTimer.pause();
        } else {
            BelvovikLog.logD("[BANNER]", "...no actions.");
        }
    }

    @Override
    boolean isLoadAllowed() {
        // True when the last load failed, or when the countdown is over and the timer is not
        // running. For example, a running timer with 20 s left after a successful load gives
        // false, so an early loadAd() is ignored.
        boolean resultOfPossibleExceptionalCondition = (mLastLoadFailed || (mAutoRefreshTimer.getTimeLeft() <= 0 && !mAutoRefreshTimer.isTimerRunning()));
        // All four must hold: no load in flight, view VISIBLE, refresh enabled, and the condition
        // above.
        if(!isLoading && getVisibility() == View.VISIBLE && isAutoRefreshEnabled() && resultOfPossibleExceptionalCondition) {
            return true;
        }
        return false;
    }

    @Override
    public void loadAd() {
        BelvovikLog.logD("[BANNER]", "[LOAD AD] --------------------------------------------------");

        // Before the first resume() a call only sets mLoadHasBeenStarted; resume() replays it
        // later.
        if(mInitialCall) {
            mLoadHasBeenStarted = true;

            BelvovikLog.logD("[BANNER]", "It is first load, resume will handle it to make sure the state is kept.");
            return;
        }

        // Later calls, including timer expiries, reach the superclass only when isLoadAllowed()
        // agrees.
        if (isLoadAllowed()){
            BelvovikLog.logD("[BANNER]", "Will really load...");
            super.loadAd();
        }
    }

    @Override
    void loadAd(AdRequest adRequest) {
        super.loadAd(adRequest);
        BelvovikLog.logD("[BANNER]", "[LOAD WITH REQ] --------------------------------------------");

        // After the superclass handles the request, the timer is told whether the app has asked to
        // load.
        mAutoRefreshTimer.recordIntentionToLoad(mLoadHasBeenStarted);
    }

    @Override
    void openAd() {
        BelvovikLog.logD("[BANNER]", "[OPEN AD] --------------------------------------------------");

        // Leaves the current view untouched while a load is in flight.
        if(isLoading) {
            return;
        }

        // The previous MRAIDView is removed before a new one is built, so repeated calls do not
        // stack ads.
        removeAllViews();

        // Null or empty HTML leaves the banner with no child after removeAllViews() and only logs
        // an error.
        if(mHtmlData != null && !mHtmlData.isEmpty()) {
            String[] supportedNativeFeatures = {"inlineVideo"};
            mraidView = new MRAIDView(mContext, mUrlData, mHtmlData, supportedNativeFeatures, mraidViewListener,
                    mraidNativeFeatureListener, false, false);

            FrameLayout.LayoutParams lp = mBelvovikBannerViewSizeProvider.getBannerSize(mContext);

            addView(mraidView, lp);
            // The listener stored by setOnClickListener() goes on the MRAID child, because the
            // override below never passes it to the banner itself.
            mraidView.setOnClickListener(mClickListener);
        } else {
            BelvovikLog.logE("[BANNER]", "Error - cannot render Banner with missing HTML data returned from server. " +
                "Data: " + mHtmlData);
        }
    }

    /**
     * Every callback here is empty, and resize requests always get false.
     */
    private MRAIDViewListener mraidViewListener = new MRAIDViewListener() {
        @Override
        public void mraidViewLoaded(MRAIDView view) {

        }

        @Override
        public boolean mraidViewResize(MRAIDView view, int width, int height,
                                       int offsetX, int offsetY) {
            return false;
        }

        @Override
        public void mraidViewExpand(MRAIDView view) {

        }

        @Override
        public void mraidViewClose(MRAIDView view) {

        }
    };

    /**
     * Of these callbacks, only the one that opens a browser does anything.
     */
    MRAIDNativeFeatureListener mraidNativeFeatureListener = new MRAIDNativeFeatureListener() {
        @Override
        public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {

        }

        @Override
        public void mraidNativeFeatureOpenBrowser(String url) {
            // The app listener gets onAdOpened() before the browser is started.
            if(mAdListener != null) {
                mAdListener.onAdOpened();
            }

            MRAIDNativeFeatureManager nfm = new MRAIDNativeFeatureManager(mContext, mSupportedNativeFeaturesList);
            MRAIDNativeFeatureProvider nfp = new MRAIDNativeFeatureProvider(mContext, nfm);
            // Passes mCurrentHashCode, the same suffix resume() uses for the actions the receiver
            // listens for.
            nfp.openBrowser(url, mCurrentHashCode);
        }

        @Override
        public void mraidNativeFeatureCallTel(String url) {

        }

        @Override
        public void mraidNativeFeaturePlayVideo(String url) {

        }

        @Override
        public void mraidNativeFeatureStorePicture(String url) {

        }

        @Override
        public void mraidNativeFeatureSendSms(String url) {

        }
    };

    // Receives the browser "closed" and "left app" broadcasts for this banner
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BelvovikLog.logD("[BANNER]", "--- ON RECEIVE ---");

            String action = intent.getAction();
            BelvovikLog.logD("[BANNER]", "The received intent has hashcode: " + action);

            // Both branches compare against mCurrentHashCode as it is when the message arrives. An
            // action that matches neither calls no listener but still unregisters the receiver.
            if(action.equals("org.nexage.sourcekit.mraid.MRAIDBrowser.closed" + mCurrentHashCode)) {
                if(mAdListener != null) {
                    BelvovikLog.logD("[BANNER]", "The received intent called for CLOSE");

                    mAdListener.onAdClosed();
                }
            } else if(action.equals("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode)) {
                if(mAdListener != null) {
                    BelvovikLog.logD("[BANNER]", "The received intent called for LEFT APP");

                    mAdListener.onAdLeftApplication();
                }
            }

            // One registration handles only one message; resume() registers the receiver again
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        }
    };


    //  Store instance variables
    @Override
    public Parcelable onSaveInstanceState() {
        BelvovikLog.logD("[BANNER]", "[SAVE STATE] -----------------------------------------------");
        Parcelable superState = super.onSaveInstanceState();
        // The superclass state is wrapped so View restoration can hand it back through
        // getSuperState().
        SavedState ss = new SavedState(superState);

        ss.urlData = mUrlData;
        ss.htmlData = mHtmlData;
        ss.refreshRateData = mRefreshRateData;

        // Timer countdown, rate and publisher choice are taken from the timer getters so that
        // restore can write them back with the overwrite methods.
        ss.timeLeft = mAutoRefreshTimer.getTimeLeft();
        ss.rate = mAutoRefreshTimer.getAutoRefreshRate();
        ss.rateFromPub = mAutoRefreshTimer.getAutoRefreshRateSetFromPub();

        BelvovikLog.logD("[BANNER]", "time left: " + ss.timeLeft);
        BelvovikLog.logD("[BANNER]", "rate: " + ss.rate);
        BelvovikLog.logD("[BANNER]", "rate pub: " + ss.rateFromPub);

        return ss;
    }

    //  Restore instance variables
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        BelvovikLog.logD("[BANNER]", "[RESTORE STATE] --------------------------------------------");
        // The cast assumes the state came from onSaveInstanceState() above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mUrlData = ss.urlData;
        mHtmlData = ss.htmlData;
        mRefreshRateData = ss.refreshRateData;

        mAutoRefreshTimer.overwriteTimeLeft(ss.timeLeft);
        mAutoRefreshTimer.overwriteRate(ss.rate);
        mAutoRefreshTimer.overwriteRateFromPub(ss.rateFromPub);

        BelvovikLog.logD("[BANNER]", "time left: " + ss.timeLeft);
        BelvovikLog.logD("[BANNER]", "rate: " + ss.rate);
        BelvovikLog.logD("[BANNER]", "rate pub: " + ss.rateFromPub);

        // Re-renders the saved HTML without making a new request.
        openAd();
    }

    /**
     * Holds what the banner needs to show its last ad and rebuild its timer after the view is
     * recreated.
     */
    private static class SavedState extends BaseSavedState {
        String urlData;
        String htmlData;
        String refreshRateData;

        int timeLeft;
        int rate;
        int rateFromPub;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in exactly the order writeToParcel() writes them; changing one order
         * without the other shifts every value.
         */
        private SavedState(Parcel in) {
            super(in);

            urlData = in.readString();
            htmlData = in.readString();
            refreshRateData = in.readString();

            timeLeft = in.readInt();
            rate = in.readInt();
            rateFromPub = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Superclass state is written first, matching super(in) in the reading constructor.
            super.writeToParcel(out, flags);

            out.writeString(urlData);
            out.writeString(htmlData);
            out.writeString(refreshRateData);

            out.writeInt(timeLeft);
            out.writeInt(rate);
            out.writeInt(rateFromPub);
        }

        /**
         * Parcelable requires this field so the platform can rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Set only by setOnClickListener() and applied to each new MRAIDView in openAd().
     */
    OnClickListener mClickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is only stored. One set after an ad is shown reaches the next MRAIDView,
        // not the current one.
        mClickListener = l;
    }
}
