/*
 * Schedules one delayed callback that tells a banner to reload, and keeps enough state to suspend
 * and resume that countdown across pauses. start picks the refresh rate, preferring the publisher
 * value over the server value, and refuses unless refresh is enabled and the view is visible.
 * forceStartFor and startTimer then swap in a fresh java.util.Timer holding a single TimerTask.
 * pause turns elapsed time into a remaining-millisecond value and cancels the Timer, and resume
 * either restarts for that remainder or fires the listener at once; a firing runs on the Timer's
 * background thread.
 */
package com.belvovik.mobileads;

import static com.belvovik.mobileads.BelvovikLog.logD;
import static com.belvovik.mobileads.BelvovikLog.logE;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Internal class for timing the refresh of the Banner
 */
class AutoRefreshTimer {
	/**
	 * Listener Interface for timer events
	 */
    interface TimerListener
    {
        /**
		* Called on timer finished. Run your load ad method
		*/
        void onTimerFinished();
    }
	
    private TimerListener mTimerListener;
	
	private Timer mTimer;
	private TimerTask mTimerTask;
	
	private boolean isTimerRunning = false;
	private boolean mViewToOperateVisible = true;
	private boolean mAutoRefreshEnabled = true;
	/**
	 * Mirrors recordIntentionToLoad; resume fires the listener on zero time left only when this is
	 * true, so a view that never loaded is not refreshed on resume.
	 */
	private boolean mLoadHasBeenStarted = false;

    /**
     * Remaining time in milliseconds, produced by pause and consumed by resume; 0 means nothing to
     * resume, and resume resets any negative value to 0.
     */
    private int mTimerTimeLeft;
    /**
     * Rate in seconds used for the current countdown; -1 until start or forceStartFor assigns it.
     */
    private int mAutoRefreshRate;
    /**
     * -1 means no publisher rate, so start falls back to the server-provided one.
     */
    private int mAutoRefreshRateSetFromPub;    // Used rigth in the setting, so the logic can decide
                                            // whether to use the set value, or the one received from
                                            // the server
    private int mTimerStartedTime;

    /*
     * Constructor
     */
	AutoRefreshTimer() {
		mTimer = new Timer();
		
		mAutoRefreshEnabled = true;

        mAutoRefreshRate = -1;
        mAutoRefreshRateSetFromPub = -1;
	}

	/**
	 * Timer Listener setter
	 */
    void setListener (TimerListener listener)
    {
        mTimerListener = listener;
    }

	/**
	* Attach a flag to check the state of the call.
	*/
	void recordIntentionToLoad (boolean started) {
		mLoadHasBeenStarted = started;
	}
	
	/**
	 * Start the timer task if the preconditions are allowing it
	 */
	void start (int serverProvidedRate ) {

        logD(null, "RATE: " + serverProvidedRate);
		if (!isTimingAllowed()) {
			logD("[preconditions]", "View is visible? == " + mViewToOperateVisible);
			logD("[preconditions]", "Auto refresh enabled? == " + mAutoRefreshEnabled);
			logE(null, "The banner will not be reloaded as the auto refresh is disabled.");
			return;
		}

        // A publisher rate other than -1 always wins: publisher 60 with server 30 gives 60, while
        // publisher -1 with server 30 gives 30.
        mAutoRefreshRate = mAutoRefreshRateSetFromPub;
        if (mAutoRefreshRateSetFromPub == -1) {
            mAutoRefreshRate = serverProvidedRate;
        }

        forceStartFor(mAutoRefreshRate);
	}

	/**
	 * Forces the timer's starting for given seconds
     */
	void forceStartFor (int seconds) {
		mAutoRefreshRate = seconds;
		// Seconds become milliseconds for Timer.schedule, e.g. 30 becomes 30000; the rate is
		// stored first so pause can measure the remainder against it.
		int secInMillis = (int)(seconds * 1000);
		logD(null, "Will start timer for " + mAutoRefreshRate + " second(s)");
		startTimer(secInMillis);
	}

	/**
	 * Set up the timer task to fire after the given interval
	 */
	void startTimer (int interval) {
		// Reset previous timer and end its thread
		reset();
		// Cancelling ends the old Timer's thread, and a cancelled Timer rejects schedule calls, so
		// a new one must be built before scheduling.
		mTimer.cancel();
		
		// Init and schedule
		mTimer = new Timer();
		logD (null, "Start timer Task to fire after " + interval);
		// The task resets state before calling the listener, so mTimerTask is already null if the
		// listener starts a new countdown from inside the callback.
		mTimerTask = new TimerTask() {
			@Override
			public void run () {
				logD(null, "Timer Task fires...");
				
				// per API the timer needs to be cancelled (for real)
                reset();
                if (mTimerListener != null)
                {
                    mTimerTimeLeft = 0;
                    mTimerListener.onTimerFinished();
                }
			}
		};
		
        // Schedule the actual task. If the interval is 0 the task fires almost immediately.
		mTimer.schedule(mTimerTask, interval);
		isTimerRunning = true;
        mTimerStartedTime = (int) System.currentTimeMillis();
	}

	/**
	 * When resuming - we need to overwrite the time left in the timer
	 */
	void overwriteTimeLeft (int newTimeLeft) {
		mTimerTimeLeft = newTimeLeft;
	}

    /**
     * Overwrite the current set rate.
     */
    void overwriteRate(int newRate) {
        mAutoRefreshRate = newRate;
    }

    /**
     * When the publisher sets a rate, it should be set for the
     * logic to use it, not that from the server.
     */
    void overwriteRateFromPub (int newRate) {
        mAutoRefreshRateSetFromPub = newRate;
    }
    
    /* 
     * Get the time left to fire the timer
     * 
     * @return int
     */
    int getTimeLeft () {
    	return mTimerTimeLeft;
    }

	/**
	 * Store the value of the time left for the timer before pause
	 */
    void pause() {
        // Both timestamps are truncated to int and made non-negative, and min/max order them so
        // the difference is never negative.
        int nowMillis = (int)System.currentTimeMillis();
        nowMillis = abs(nowMillis);
        mTimerStartedTime = abs(mTimerStartedTime);

        int endT = min(nowMillis, mTimerStartedTime);
        int beginT = max(nowMillis, mTimerStartedTime);

        logD(null, "[Timer] Started: " + mTimerStartedTime);
        logD(null, "[Timer] Current: " + nowMillis);

        int timePassed = beginT - endT;
        logD (null, "[Timer] Time passed: " + timePassed);
        int intervalInMillis = (int)(mAutoRefreshRate * 1000);
        logD (null, "[Timer] Refresh rate: " + intervalInMillis);
        logD (null, "[Timer] Time left so far: " + mTimerTimeLeft);

        // Only an elapsed time strictly between 0 and the full interval is trusted. With a 30 s
        // rate and 10000 ms passed: with nothing recorded, 0 - (30000 - 10000) gives -20000, and
        // abs turns it into 20000. With 15000 recorded from an earlier resume, 15000 - 10000 gives
        // 5000.
        if (timePassed > 0 && (timePassed < intervalInMillis)) {
            if (mTimerTimeLeft == 0) {
                // Calculate accordingly the time passed since the timer run to
                // the time we pause.
                mTimerTimeLeft -= (intervalInMillis - timePassed);
            } else {
                // Don't recalculate the next firing based on the rate. The public
                // method might have been called to reset the time left and start the
                // timer. The interval below is correct.
                mTimerTimeLeft -= timePassed;
            }
            mTimerTimeLeft = Math.abs(mTimerTimeLeft);
            logD (null, "[Timer] Will set time_left to: " + mTimerTimeLeft);
        } else {
            logD(null, "[Timer] Will reset time_left as the time_passed value was not adequate.");
            mTimerTimeLeft = 0;
        }

        // Cancelling stops the pending firing; the task reference and isTimerRunning stay
        // unchanged until the next startTimer or reset.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
	
	/**
	 * Upon the resume of the view to which this timer is attached,
	 * it starts the timer for the time left, if such exists.
	 */
	void resume() {
        // A 0 value means the countdown ended or was cleared, so the listener reloads at once if a
        // load was started. A positive value restarts for that many milliseconds without checking
        // visibility or the enabled flag, and a negative value is cleared to 0.
        int timeLeft = mTimerTimeLeft;
        if (timeLeft == 0) {
            if (mTimerListener != null && mLoadHasBeenStarted) {
                mTimerListener.onTimerFinished();
            }
            return;
        } else if (timeLeft > 0) {
            logD (null, "[Timer] Resuming with " + timeLeft);
            startTimer(timeLeft);
        } else {
            logD (null, "[Timer] Will NOT resume with " + timeLeft);
            mTimerTimeLeft = 0;
        }
        // This equality with 0 is important as the mTimerTimeLeft var is used in the decision
        // if the timer should resume or not. Setting it to 0 will assure that it will be restarted.
	}
	
	/**
	 * Call when desiring to reset/kill the autorefresh
	 */
	void reset() {
		// Does nothing when no task is scheduled; purge drops the cancelled task from the queue
		// while the Timer stays usable.
		if (mTimerTask != null)
		{
			isTimerRunning = false;
			mTimerTask.cancel();
			mTimerTask = null;
			mTimer.purge();
			logD(null, "Reset timer");
		}
	}
	
	/**
	 * Call when desiring to stop the timer
	 */
    void stop() {
        // Unlike pause, stop discards the remainder, so a later resume takes the zero-time path.
        mTimerTimeLeft = 0;
        reset();
        mTimer.cancel();
        logD(null, "Timer killed");
    }
	
	/**
	 * From the client side - sets if the view is visible or invisible
     */

    void setViewVisibilityState(boolean visible) {
        mViewToOperateVisible = visible;
        logD(null, "Set view visible in timer to : " + mViewToOperateVisible);
	}

    /**
     * Timer needs to know if the view is currently invisible, because time should still pass.
     */
    boolean getViewVisibilityState() {
        return mViewToOperateVisible;
    }

    /**
     * The setter of the auto rfresh state on the view side
     */
    void setAutoRefreshEnabled(boolean isEnabled) {
        mAutoRefreshEnabled = isEnabled;
    }

    /**
     * The setter for the auto refresh rate value
     */
    void setAutoRefreshRate(int seconds) {
        logD (null, "Set auto refresh rate to " + seconds);
        // -1 restores the server rate; other values below
        // BelvovikBannerView.MINIMUM_REFRESH_RATE_TO_USE are ignored and the old value is kept. A
        // running countdown is unaffected until the next start.
        if (seconds == -1) {
            mAutoRefreshRateSetFromPub = -1;
            logD (null, "...done setting to " + mAutoRefreshRateSetFromPub);
        } else {
            if( seconds >= BelvovikBannerView.MINIMUM_REFRESH_RATE_TO_USE ) {
                mAutoRefreshRateSetFromPub = seconds;
                logD (null, "...done setting to " + mAutoRefreshRateSetFromPub);
            } else {
                logD(null, "Trying to set the refresh rate to " + seconds +
                        ", when the minimum allowed is 30. Will not change the current value - " +
                        mAutoRefreshRateSetFromPub + ".");
            }
        }
    }

    /**
     * The getter for the auto refresh rate value
     * @return The value of the auto refresh rate
     */
    int getAutoRefreshRate() {
        logD (null, "Get auto refresh rate value : " + mAutoRefreshRate);
        return mAutoRefreshRate;
    }

    /**
     * The getter for the auto refresh rate set by publisher value
     *
     * @return PublisherSetValue
     */
    int getAutoRefreshRateSetFromPub() {
        logD (null, "Get auto refresh rate preset from publisher value : " + mAutoRefreshRateSetFromPub);
        return mAutoRefreshRateSetFromPub;
    }

    /**
     * The getter for the auto refresh enabled state
     *
     * @return if autorefresh enabled
     */
    boolean getAutoRefreshEnabled() {
        return mAutoRefreshEnabled;
    }

    /**
     * Method for checking whether the timer is running
     *
     * @return if timer is running
     */
    boolean isTimerRunning() {
        return isTimerRunning;
    }

	/**
	 * Method for checking whether the timer was stopped and there is a time left to be resumed.
	 *
	 * @return if the timer has time left to be resumed
     */
    boolean hasTimeLeftToResume() {
        logD(null, "Time left: " + mTimerTimeLeft);
        return (mTimerTimeLeft > 0);
    }
	
	/**
	 * Checker that the prerequisites are met for starting the timer task.
	 *
	 * @return auto refresh enabled AND View visible
     */
    private boolean isTimingAllowed() {
        // Consulted only by start; forceStartFor, startTimer and resume schedule regardless.
        return (mAutoRefreshEnabled && mViewToOperateVisible);
    }
}
