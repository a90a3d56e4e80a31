/*
 * Full-screen video overlay. It inflates a layout holding a NativeVideoView, close, skip, mute and
 * redirect buttons and a countdown ring, and sends every button click through one shared listener.
 * setVastTag hands the video data to the player and installs a playback callback that drives the
 * countdown and button visibility, then starts playback. Events are passed on to an optional
 * ControlsListener. pause and release work directly on the player's fields. release ends the
 * view's use, because it nulls videoView and the listener.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovik.mobileads.models.VideoData;
import com.belvovik.mobileads.ui.CircleProgress;
import com.belvovik.mobileads.ui.NativeVideoView;

public class FullscreenVideoView extends FrameLayout {
	static final String logTag = FullscreenVideoView.class.getSimpleName();
	CircleProgress progressBar;
	public NativeVideoView videoView;
	ImageView closeButton;
	TextView skipButton;
	View redirectButton;
	private ImageView muteButton;
	/**
	 * Gates the progress callback: skip or close is only revealed while this is true.
	 */
	boolean controlsVisible = true;
	/**
	 * Kept here so that onReady can reapply the user's choice once the player is ready.
	 */
	boolean muted = false;
	ControlsListener listener;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			int id = view.getId();
			if (id == R.id.closeButton) {
				pause();
				if (listener != null) {
					listener.onCloseClicked();
				}
			} else if (id == R.id.skipButton) {
				// Skip only acts on a skippable ad with a companion. It stops the player and marks
				// playback complete instead of closing the view.
				if (videoView.skippable && videoView.hasCompanion()) {
					videoView.forceComplete = true;
					videoView.mediaPlayer.stop();
					videoView.playbackTracker.complete();
				}
			} else if (id == R.id.redirectButton) {
				if (videoView.hasClickThrough()) {
					String clickThrough = videoView.expandMacros(videoView.linear.clicks.clickThrough);
					// openLink's result decides whether the left-app broadcast is sent. The action
					// carries the view hash, so only the matching receiver hears it. Click
					// trackers fire either way.
					if (BaseAdView.openLink(videoView.getContext(), clickThrough, videoView.viewHash)) {
						Intent leftApp = new Intent("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + videoView.viewHash);
						LocalBroadcastManager.getInstance(videoView.getContext()).sendBroadcast(leftApp);
					}
					videoView.fireClickTrackers();
				}
			} else if (id == R.id.muteButton) {
				// The icon reflects the new state: the mute icon while muted, the unmute icon
				// otherwise.
				if (muted) {
					muted = false;
					videoView.unmute();
					muteButton.setImageResource(R.drawable.unmute_512x512);

				} else {
					muted = true;
					videoView.mute();
					muteButton.setImageResource(R.drawable.mute_512x512);
				}
			}
		}
	};

	/**
	 * Tears down the player. SKIP fires unless playback already reached the companion, ended or
	 * completed; a completed video hands the listener its controls timeout now, as the pending one
	 * will not run. References are then dropped and the state is set to RELEASED. Afterwards
	 * videoView is null, so a second call leaves the player alone.
	 */
	public final void release() {
		if (videoView != null) {
			if (videoView.state != NativeVideoView.PlaybackState.COMPANION && videoView.state != NativeVideoView.PlaybackState.ENDED && !videoView.completed) {
				videoView.fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.SKIP);
			} else if (videoView.completed && listener != null) {
				listener.onControlsTimeout();
			}
			videoView.videoData = null;
			videoView.linear = null;
			videoView.lastQuartile = -1;
			videoView.bufferPercentage = 0;
			// Callbacks are detached before the player is released, so none reaches the view
			// during teardown.
			if (videoView.mediaPlayer != null) {
				videoView.mediaPlayer.setOnPreparedListener(null);
				videoView.mediaPlayer.setOnVideoSizeChangedListener(null);
				videoView.mediaPlayer.setOnBufferingUpdateListener(null);
				videoView.mediaPlayer.setOnCompletionListener(null);
				videoView.mediaPlayer.setOnBufferingUpdateListener(null);
				videoView.mediaPlayer.setOnInfoListener(null);
				videoView.mediaPlayer.release();
			}
			if (videoView.playbackTracker != null) {
				videoView.playbackTracker.release();
				videoView.playbackTracker = null;
			}
			videoView.mediaPlayer = null;
			videoView.surfaceHolder = null;
			if (videoView.playButton != null) {
				videoView.playButton.setOnClickListener(null);
				videoView.playButton = null;
			}
			if (videoView.companionView != null) {
				videoView.companionView.setOnClickListener(null);
				videoView.companionView = null;
			}
			if (videoView.replayButton != null) {
				videoView.replayButton.setOnClickListener(null);
				videoView.replayButton.setVisibility(View.GONE);
				videoView.replayButton = null;
			}
			videoView.state = NativeVideoView.PlaybackState.RELEASED;
			videoView = null;
		}
		listener = null;
		clickListener = null;
	}

	public final void pause() {
		if (videoView != null) {
			videoView.stopped = true;
			if (videoView.isPlaying()) {
				if (videoView.playbackTracker != null) {
					videoView.playbackTracker.pause();
				}
				videoView.mediaPlayer.pause();
				// The paused position is stored on the player together with the PAUSED state and a
				// PAUSE tracking event.
				videoView.seekPosition = videoView.mediaPlayer.getCurrentPosition();
				videoView.state = NativeVideoView.PlaybackState.PAUSED;
				videoView.fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.PAUSE);
			}
		}
	}

	/**
	 * Inflates the layout into this view, tints close and mute white, sets the fonts, and attaches
	 * the single click listener to all four buttons.
	 */
	public FullscreenVideoView(Context context) {
		super(context);
		LayoutInflater.from(getContext()).inflate(R.layout.video_fullscreen, this);
		progressBar = (CircleProgress) findViewById(R.id.progressBar);
		videoView = (NativeVideoView) findViewById(R.id.nativeVid);
		redirectButton = findViewById(R.id.redirectButton);
		closeButton = (ImageView) findViewById(R.id.closeButton);
		skipButton = (TextView) findViewById(R.id.skipButton);
		muteButton = (ImageView) findViewById(R.id.muteButton);
		closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		muteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		skipButton.setTypeface(FontProvider.getLightTypeface(getContext()));
		((TextView) findViewById(R.id.redirectButtonLabel)).setTypeface(FontProvider.getSemiboldTypeface(getContext()));
		closeButton.setOnClickListener(clickListener);
		skipButton.setOnClickListener(clickListener);
		redirectButton.setOnClickListener(clickListener);
		muteButton.setOnClickListener(clickListener);
	}

	/**
	 * Showing controls reveals skip (with a companion) or close (without one), only for skippable
	 * ads and only if close is not already up. Hiding them removes close, mute, skip and the ring
	 * but leaves redirect as it is.
	 */
	final void setIsControlsVisible(boolean visible) {
		controlsVisible = visible;
		if (controlsVisible) {
			if (videoView.skippable && closeButton.getVisibility() != View.VISIBLE) {
				if (videoView.hasCompanion()) {
					skipButton.setVisibility(View.VISIBLE);
				} else {
					closeButton.setVisibility(View.VISIBLE);
				}
			}
			muteButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
			muteButton.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The ring's maximum is the full duration, and onProgress sets it to duration minus progress.
	 * For example, duration 30 at progress 12 shows 18 remaining.
	 */
	public void setVastTag(VideoData videoData) {
		videoView.setVastTag(videoData);
		progressBar.setProgressMax(videoView.getVideoDuration());

		videoView.setListener(new NativeVideoView.PlaybackListener() {
			// Read once, right after setVastTag, so the countdown uses the duration known at that
			// point.
			private int duration = videoView.getVideoDuration();

			@Override
			public final void onProgress(int progress, boolean skipAllowed) {
				progressBar.setProgress(duration - progress);
				// Once skip is allowed and controls are showing, exactly one of skip or close is
				// visible, chosen by whether there is a companion.
				if (skipAllowed && controlsVisible) {
					if (videoView.hasCompanion()) {
						skipButton.setVisibility(VISIBLE);
						closeButton.setVisibility(GONE);
					} else {
						closeButton.setVisibility(VISIBLE);
						skipButton.setVisibility(GONE);
					}
				}
			}

			@Override
			public final void onComplete() {
				// Acts only when the player has stopped. After 1500 ms the controls hide, close
				// appears, redirect appears if skip is disabled, and the listener gets its
				// timeout.
				if (!videoView.isPlaying()) {
					postDelayed(new Runnable() {
						@Override
						public final void run() {
							// A released view has no player left, and release() has already
							// handed on the timeout.
							if (videoView == null) {
								return;
							}
							setIsControlsVisible(false);
							closeButton.setVisibility(VISIBLE);
							if (videoView.isSkipDisabled()) {
								redirectButton.setVisibility(VISIBLE);
							}
							if (listener != null) {
								listener.onControlsTimeout();
							}
						}
					}, 1500L);
				}
			}

			@Override
			public final void onStart() {
				if (listener != null) {
					listener.onVideoStarted();
				}
			}

			@Override
			public final void onReady() {
				setIsControlsVisible(true);
				if (muted) {
					videoView.mute();
				} else {
					videoView.unmute();
				}
				// During playback, redirect shows only with a click-through, no companion and skip
				// enabled. When skip is disabled, the completion path shows it instead.
				if (videoView.hasClickThrough() && !videoView.hasCompanion() && !videoView.isSkipDisabled()) {
					redirectButton.setVisibility(VISIBLE);
				} else {
					redirectButton.setVisibility(GONE);
				}
			}
		});
		// Playback resumes first. onReady sets the controls again when the player reports it is
		// ready.
		videoView.resume();
		setIsControlsVisible(true);
	}

	public void setListener(ControlsListener controlsListener) {
		listener = controlsListener;
	}

	/**
	 * Host callbacks: a close click, the end-of-video controls timeout (also sent by release after
	 * completion), and the start of playback.
	 */
	public interface ControlsListener {
		void onCloseClicked();

		void onControlsTimeout();

		void onVideoStarted();
	}
}
