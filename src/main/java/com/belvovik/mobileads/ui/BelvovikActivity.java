/*
 * Hosts a full-screen ad in one of two modes, chosen by which extra the launching intent carries.
 * One mode plays a video ad, optionally with a reward message before it and another after it. The
 * other renders HTML interstitial markup in an MRAID view. A static state value shared by every
 * instance makes a second launch fail while one is alive, and decides which close requests are
 * honoured. Lifecycle and user events go out as local broadcasts whose action strings end with the
 * view hash from the intent, so they reach only the matching listener.
 */
package com.belvovik.mobileads.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovik.mobileads.BaseAdView;
import com.belvovik.mobileads.FontProvider;
import com.belvovik.mobileads.FullscreenVideoView;
import com.belvovik.mobileads.ImageLoader;
import com.belvovik.mobileads.MraidCallback;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.InterstitialData;
import com.belvovik.mobileads.models.VASTWrapper.Reward;
import com.belvovik.mobileads.models.VideoData;
import com.belvovik.mobileads.mraid.MRAIDView;

/**
 * Activity that is shown when video ad has been loaded, reward dialog is
 * choosed to show either pre-roll or post-roll message, or in case of 
 * interstitial ad.
 */
public final class BelvovikActivity extends Activity {
	private static final String TAG = BelvovikActivity.class.getSimpleName();

	/**
	 * Time of the last accepted action; handleClose ignores any close request that arrives less
	 * than one second after it.
	 */
	private long lastActionTime = System.currentTimeMillis();

	/**
	 * Static, so it outlives each instance; onCreate rejects a launch unless it is DESTROYED, and
	 * isShowing reads it.
	 */
	static int currentState = ActivityState.DESTROYED;

	/**
	 * Suffix added to every broadcast action and receiver filter; it is 0 when the intent lacks
	 * the extra.
	 */
	int viewHash;

	/**
	 * The view whose pause, resume and release the activity drives; it is either a
	 * FullscreenVideoView or an MRAID view.
	 */
	private View currentView;
	/**
	 * Post-video reward message, shown instead of finishing on the first accepted close during
	 * playback, and only while pendingViewReady is true.
	 */
	private View pendingView;
	private boolean pendingViewReady = false;

	private AdInfo adInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the duplicate check, so even the error broadcast of a rejected launch
		// carries the right suffix.
		viewHash = getIntent().getIntExtra("view_hash_extra", 0);

		if (currentState != ActivityState.DESTROYED) {
			finishWithError();
			return;
		}

		// Has to run before any setContentView call made by the branches below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Before API 16 the window flag hides the status bar; newer versions use the system UI
		// flag and also hide the action bar if there is one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					(View.SYSTEM_UI_FLAG_FULLSCREEN));
			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.hide();
			}
		}

		currentState = ActivityState.CREATED;

		// Only the video path registers for the closed and left-app broadcasts; the interstitial
		// path registers no receiver.
		if (getIntent().hasExtra(VideoData.class.getSimpleName())) {

			registerBroadcastReceiver();
			adInfo = getIntent().getParcelableExtra(
					VideoData.class.getSimpleName());
			// A missing or malformed extra arrives as null here, and showVideo turns that into an
			// error finish.
			showVideo((VideoData) adInfo);
		} else if (getIntent().hasExtra(InterstitialData.class.getSimpleName())) {
			adInfo = getIntent().getParcelableExtra(
					InterstitialData.class.getSimpleName());
			final InterstitialData interstitial = (InterstitialData) adInfo;

			if (interstitial == null
					|| TextUtils.isEmpty(interstitial.markup)) {
				finishWithError();
				return;
			}

			currentState = ActivityState.INTERSTITIAL;
			lastActionTime = System.currentTimeMillis();

			// A link opened from the creative reports "opened" first; "leftapp" and finishing
			// follow only when openLink returns true.
			MraidCallback listener = new MraidCallback() {
				@Override
				public void onClosed() {
					finishWithClosed();
				}

				@Override
				public boolean isInteractionEnabled() {
					return true;
				}

				@Override
				public void onUrlOpened(String url) {
					broadcastAction("com.belvovik.mobileads.mraid.MRAIDBrowser.opened");
					if (BaseAdView.openLink(BelvovikActivity.this, url,
							viewHash)) {
						broadcastAction("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp");
						finish();
					}
				}
			};

			setContentView(R.layout.interstitial);

			final View closeButton = findViewById(R.id.closeButton);
			// The close button stays hidden for the first second; the delayed task does nothing if
			// the activity has been destroyed by then.
			closeButton.setVisibility(View.GONE);
			closeButton.postDelayed(new Runnable() {
				public void run() {
					if (currentState == ActivityState.DESTROYED) {
						return;
					}

					closeButton.setVisibility(View.VISIBLE);
				}
			}, 1000);

			closeButton.setOnClickListener(clickListener);

			FrameLayout frame = (FrameLayout) findViewById(R.id.container);
			currentView = BaseAdView.createMraidView(interstitial.markup,
					listener, BelvovikActivity.this);
			frame.addView(currentView);
		} else {
			finishWithError();
		}
	}

	@Override
	protected void onDestroy() {
		// Reset first so isShowing reports false and a new launch is accepted.
		currentState = ActivityState.DESTROYED;

		if (currentView instanceof MRAIDView) {
			((MRAIDView) currentView).release();
		} else if (currentView instanceof FullscreenVideoView) {
			((FullscreenVideoView) currentView).release();
		}
		adInfo = null;

		lastActionTime = 0;

		destroyBroadcastReceiver();

		super.onDestroy();

		// Sends the "closed" broadcast on every destroy, including one that follows an earlier
		// finish.
		finishWithClosed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only video needs pausing; MRAID content is left as it is.
		if (currentView instanceof FullscreenVideoView) {
			FullscreenVideoView video = (FullscreenVideoView) currentView;
			video.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (currentView instanceof FullscreenVideoView) {
			FullscreenVideoView video = (FullscreenVideoView) currentView;
			if (video.videoView != null) {
				video.videoView.resume();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same one-second throttle and state checks as the close button.
		handleClose();
	}

	/**
	 * 
	 * @param data video data to be shown
	 */
	public void showVideo(VideoData data) {
		if (data == null || data.inLineAds == null) {
			finishWithError();
			return;
		}
		lastActionTime = System.currentTimeMillis();

		// The reward is looked up only when the data says it has one.
		final Reward reward = data.hasReward ? data.getReward() : null;

		// The pre-roll message appears only while the state is still CREATED; its start button
		// calls showVideo again with the state set to REWARD_SHOWN, so the second call plays the
		// video.
		if (currentState == ActivityState.CREATED && reward != null
				&& reward.preRollMessageOn) {
			currentState = ActivityState.REWARD_SHOWN;
			setContentView(makePreVideoMessage(reward));
		} else {
			currentState = ActivityState.VIDEO_PLAYING;
			FullscreenVideoView.ControlsListener controlsListener = new FullscreenVideoView.ControlsListener() {
				// The reward is broadcast at most once per playback. onVideoStarted, which
				// FullscreenVideoView calls when playback first starts, clears the flag.
				private boolean rewardSent = false;

				@Override
				public void onCloseClicked() {
					handleClose();
				}

				@Override
				public void onControlsTimeout() {
					if (!rewardSent) {
						rewardSent = true;
						broadcastAction("com.belvovik.mobileads.mraid.MRAIDBrowser.reward");
					}
				}

				@Override
				public void onVideoStarted() {
					rewardSent = false;
					broadcastAction("com.belvovik.mobileads.mraid.MRAIDBrowser.opened");
				}
			};

			FullscreenVideoView video = new FullscreenVideoView(this);
			video.setListener(controlsListener);
			currentView = video;
			setContentView(currentView);

			// Must run before the linear check, since the video view is filled from this data.
			video.setVastTag(data);
			// An inline ad with no linear creative to play (e.g. only companions) fails the show.
			if (video.videoView.linear == null) {
				finishWithError();
				return;
			}

			// Built now but shown later, by handleClose when playback is closed.
			if (reward != null && reward.postRollMessageOn) {
				pendingView = makePostVideoMessage(reward);
				pendingViewReady = true;
			}
		}
	}

	/**
	 * Inflates custom pre video message view and sets it to relative data.
	 * 
	 * @param reward
	 * @return assembled view or null
	 */
	private View makePreVideoMessage(Reward reward) {
		// Both callers check preRollMessageOn themselves, so this null return is not reached from
		// them.
		if (!reward.preRollMessageOn) {
			return null;
		}

		View dialog = getLayoutInflater().inflate(R.layout.video_pre_message,
				null, false);
		Button startButton = (Button) dialog
				.findViewById(R.id.videoStartButton);
		TextView messageLabel = (TextView) dialog
				.findViewById(R.id.videoRewardLabel);
		ImageView image = (ImageView) dialog.findViewById(R.id.videoRewardImage);

		// Example: an empty currency and a rewardPerView of 0 format an empty value and the
		// default type string into the message.
		String rewardType = TextUtils.isEmpty(reward.virtualCurrency) ? getString(R.string.video_reward_default_type)
				: reward.virtualCurrency;
		String value = reward.rewardPerView == 0 ? "" : String
				.valueOf(reward.rewardPerView);

		messageLabel.setTypeface(FontProvider.getRegularTypeface(this));
		messageLabel.setText(String.format(
				getString(R.string.video_pre_reward_message), value, rewardType));

		startButton.setTypeface(FontProvider.getSemiboldTypeface(this));
		startButton.setText(String.format(getString(R.string.video_reward_start_button)));
		startButton.setOnClickListener(clickListener);

		if (TextUtils.isEmpty(reward.virtualCurrencyImage)) {
			image.setImageResource(R.drawable.reward_default);
		} else {
			// The loader fills the image asynchronously; the layout's own image shows until it
			// does.
			new ImageLoader.ImageViewLoader(reward.virtualCurrencyImage, image,
					null).start();
		}

		View closeButton = dialog.findViewById(R.id.closeButton);
		// Shares clickListener with the start button, so closing here goes through handleClose and
		// its state rules.
		closeButton.setOnClickListener(clickListener);
		return dialog;
	}

	/**
	 * Inflates custom post video message view and sets it to relative data.
	 * 
	 * @param reward
	 * @return assembled view or null
	 */
	private View makePostVideoMessage(Reward reward) {
		if (!reward.postRollMessageOn) {
			return null;
		}

		View dialog = getLayoutInflater().inflate(R.layout.video_post_message,
				null, false);
		TextView messageLabel = (TextView) dialog
				.findViewById(R.id.videoRewardLabel);
		ImageView image = (ImageView) dialog.findViewById(R.id.videoRewardImage);

		String rewardType = TextUtils.isEmpty(reward.virtualCurrency) ? getString(R.string.video_reward_default_type)
				: reward.virtualCurrency;
		// Zero is shown as an empty string rather than "0".
		String value = reward.rewardPerView == 0 ? "" : String
				.valueOf(reward.rewardPerView);

		messageLabel.setTypeface(FontProvider.getRegularTypeface(this));
		messageLabel.setText(String.format(
				getString(R.string.video_post_reward_message), value,
				rewardType));

		if (TextUtils.isEmpty(reward.virtualCurrencyImage)) {
			image.setImageResource(R.drawable.reward_default);
		} else {
			new ImageLoader.ImageViewLoader(reward.virtualCurrencyImage, image,
					null).start();
		}

		View closeButton = dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(clickListener);
		return dialog;
	}

	/**
	 * Handle close button requests.
	 * If it was pressed recently BACK button gets ignored.
	 */
	private void handleClose() {
		boolean handle = false;
		// Example: a close 800 ms after lastActionTime is dropped; at 1000 ms or later it is
		// checked against the current state.
		if ((System.currentTimeMillis() - lastActionTime) >= 1000) {
			switch (currentState) {
			case ActivityState.CREATED:
			case ActivityState.INTERSTITIAL:
			case ActivityState.REWARD_SHOWN:
			case ActivityState.VIDEO_RESUMED:
				handle = true;
				break;
			// During playback, closing is allowed only once the video view reports it skippable.
			case ActivityState.VIDEO_PLAYING:
				if (currentView != null
						&& (currentView instanceof FullscreenVideoView)) {
					FullscreenVideoView video = (FullscreenVideoView) currentView;
					if (video.videoView != null
							&& video.videoView.skippable) {
						handle = true;
					}
				}
				break;
			default:
				handle = false;
			}
		}

		if (!handle) {
			return;
		}

		// Restarts the throttle, so a second close within a second of showing the post-roll
		// message is ignored.
		lastActionTime = System.currentTimeMillis();
		// The video is released first, so a reward it still owes is broadcast before "closed".
		if (currentView instanceof FullscreenVideoView) {
			((FullscreenVideoView) currentView).release();
		}
		// The first close during playback swaps in the pending message and moves to VIDEO_RESUMED;
		// the next accepted close comes from VIDEO_RESUMED and finishes.
		if (currentState == ActivityState.VIDEO_PLAYING && pendingViewReady
				&& pendingView != null) {
			pendingViewReady = false;
			setContentView(pendingView);
			currentState = ActivityState.VIDEO_RESUMED;
		} else {
			finishWithClosed();
		}
	}

	/**
	 * The activity is already displayed, so the new request finishes with an error.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent itself is not read.
		finishWithError();
	}

	final void finishWithClosed() {
		broadcastAction("com.belvovik.mobileads.mraid.MRAIDBrowser.closed");
		finish();
	}

	private void finishWithError() {
		broadcastAction("com.belvovik.mobileads.mraid.MRAIDBrowser.error");
		finish();
	}

	private void broadcastAction(String action) {
		// Example: with view hash 42 the action is the base action string followed directly by
		// "42".
		Intent intent = new Intent(action + viewHash);

		LocalBroadcastManager.getInstance(BelvovikActivity.this).sendBroadcast(
				intent);
	}

	/**
	 * Unregisters broadcast receiver
	 */
	private void destroyBroadcastReceiver() {
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(closeReceiver);
			broadcastManager = null;
		}
	}

	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// Compares the full action, hash included; "leftapp" is also registered but does
				// not finish the activity here.
				if (action
						.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.closed"
								+ viewHash)) {
					finish();
				}
			} catch (NullPointerException e) {
				// intent without an action is ignored
			}
		}
	};

	/**
	 * Registers broadcast receiver
	 */
	private void registerBroadcastReceiver() {
		// Paired with destroyBroadcastReceiver in onDestroy, which unregisters only when this ran
		// and set broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.closed"
				+ viewHash);
		intentFilter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp"
				+ viewHash);

		broadcastManager.registerReceiver(closeReceiver, intentFilter);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.closeButton) {
				handleClose();
			} else if (id == R.id.videoStartButton) {
				// Re-enters showVideo with the data stored in onCreate; at this point the state is
				// REWARD_SHOWN.
				showVideo((VideoData) adInfo);
			}
		}
	};

	/**
	 * Reads the shared static state, so it is true while any instance sits between onCreate and
	 * onDestroy.
	 */
	public static boolean isShowing() {
		return currentState != ActivityState.DESTROYED;
	}

	static final class ActivityState {
		public static final int CREATED = 1;
		public static final int REWARD_SHOWN = 2;
		public static final int VIDEO_PLAYING = 3;
		public static final int VIDEO_RESUMED = 4;
		public static final int INTERSTITIAL = 5;
		public static final int DESTROYED = 6;
		private static final int[] STATE_VALUES = new int[] { CREATED,
				REWARD_SHOWN, VIDEO_PLAYING, VIDEO_RESUMED, INTERSTITIAL,
				DESTROYED };

		public static int[] values() {
			// Returns a copy, so callers cannot change the shared array.
			return STATE_VALUES.clone();
		}
	}
}
