package com.belvovik.mobileads.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belvovik.mobileads.ApiClient;
import com.belvovik.mobileads.BaseAdView;
import com.belvovik.mobileads.DeviceUtils;
import com.belvovik.mobileads.ImageLoader;
import com.belvovik.mobileads.NumberFormatter;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.VideoProgressTracker;
import com.belvovik.mobileads.models.VASTInLine;
import com.belvovik.mobileads.models.VASTWrapper;
import com.belvovik.mobileads.models.VideoData;

import java.io.IOException;

/**
 * View that plays VAST video ads and shows their companion ads.
 */
public class NativeVideoView extends FrameLayout {
    static final String TAG = NativeVideoView.class.getSimpleName();
    private final String cacheBuster;
    private SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public MediaPlayer mediaPlayer;

    private boolean surfaceReady = false;
    private boolean viewSized = false;
    private boolean prepared = false;
    private boolean playPending = false;

    /**
     * All video related data.
     */
    public VideoData videoData;
    /**
     * Companion ad
     */
    private VideoData.CompanionAd companionAd;

    /**
     * The selected linear creative of the VAST response
     */
    public VASTInLine.Linear linear;

    /**
     * Current creative index. Always zero as we play only one creative.
     */
    public int creativeIndex = 0;
    /**
     * Media file index
     */
    public int mediaFileIndex = -1;
    /**
     * Whether video can be skipped
     */
    public volatile boolean skippable = false;

    /**
     * Interface to communicate video progress with external stuff.
     */
    public PlaybackListener listener;
    public int viewHash;
    /**
     * Current position for {@link MediaPlayer#seekTo(int)}.
     */
    public int seekPosition = -1;
    public volatile boolean stopped = true;

    /**
     * Tracks playback progress of the current media player.
     */
    public VideoProgressTracker playbackTracker;
    public static final class PlaybackState {
        public static final int
                /** initial state */
                IDLE = 1,
                LOADING = 2,
                /** playback has started */
                PLAYING = 3,
                PAUSED = 4,
                /** playback has ended */
                ENDED = 5,
                /** player state has transitioned to companion state */
                COMPANION = 6,
                /** the video is played again */
                REPLAYING = 7,
                ERROR = 8,
                /** the player has been released */
                RELEASED = 9
        ;
        private static final int[] ALL_STATES = new int[] {
                IDLE, LOADING, PLAYING, PAUSED, ENDED, COMPANION, REPLAYING, ERROR, RELEASED
        };
    }
    public int state;
    public boolean completed;
    public boolean forceComplete;
    public int lastQuartile = -1;
    public int bufferPercentage;
    private boolean muted;

    private MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
                public final void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "onPrepared()");

                    prepared = true;

                    // Playback needs both a prepared player and a sized view. Whichever of
                    // onPrepared and onSizeChanged happens last starts it, and the other only
                    // records playPending.
                    if (viewSized) {
                        startPlayback();
                    } else {
                        playPending = true;
                    }
                }
            };

    private MediaPlayer.OnInfoListener infoListener =
            new MediaPlayer.OnInfoListener() {
                public final boolean onInfo(MediaPlayer mp, int what, int extra) {
                    String msg = "";
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                            msg += "MEDIA_INFO_BAD_INTERLEAVING";
                            break;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            msg += "MEDIA_INFO_BUFFERING_END";
                            break;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            msg += "MEDIA_INFO_BUFFERING_START";
                            break;

                        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                            msg += "MEDIA_INFO_METADATA_UPDATE";
                            break;

                        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                            msg += "MEDIA_INFO_NOT_SEEKABLE";
                            break;

                        case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                            msg += "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                            break;

                        case MediaPlayer.MEDIA_INFO_UNKNOWN:
                            msg += "MEDIA_INFO_UNKNOWN";
                            break;

                        case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                            msg += "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                            break;

                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            msg += "MEDIA_INFO_VIDEO_RENDERING_START";
                            break;

                        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                            msg += "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                            break;
                    }
                    msg += ": " + extra;
                    Log.d(TAG, msg);
                    // Returning false leaves the info unhandled. Codes not listed log only ": "
                    // followed by the extra value.
                    return false;
                }
            };

    private SurfaceHolder.Callback surfaceCallback =
            new SurfaceHolder.Callback() {
                public final void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated()");

                    surfaceHolder = holder;
                    surfaceReady = true;

                    // setVastTag returns early while no surface exists, so the first surface
                    // creation is where the player is actually built. Later recreations only
                    // reattach the existing player to the new surface.
                    if (mediaPlayer == null) {
                        // first setup: the player is not created yet
                        setVastTag(videoData);
                    } else {
                        mediaPlayer.setDisplay(surfaceHolder);

                        if (playPending) {
                            resume();
                        }
                    }
                }

                public final void surfaceChanged(SurfaceHolder holder, int format,
                                                 int width, int height) {
                    Log.d(TAG, "surfaceChanged()");
                }

                public final void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed()");
                    surfaceReady = false;
                    // The cover hides the area until onPlaybackStarted or onProgress hides it
                    // again.
                    coverView.setVisibility(View.VISIBLE);
                }
            };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NativeVideoView(final Context context, final AttributeSet attr, final int defStyle1,
                           final int defStyle2) {
        super(context, attr, defStyle1, defStyle2);
        // Cache buster is a random integer in [0, 100000000) in decimal form. It is fixed per
        // view, so every expanded URL of this view gets the same value.
        cacheBuster = String.valueOf((int) (Math.random() * 1E8));
        state = PlaybackState.IDLE;

        init();
    }

    public NativeVideoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        cacheBuster = String.valueOf((int) (Math.random() * 1E8));
        state = PlaybackState.IDLE;

        init();
    }

    public NativeVideoView(Context context, AttributeSet attr) {
        super(context, attr);
        cacheBuster = String.valueOf((int) (Math.random() * 1E8));
        state = PlaybackState.IDLE;

        init();
    }

    public NativeVideoView(Context context) {
        super(context);
        cacheBuster = String.valueOf((int) (Math.random() * 1E8));
        state = PlaybackState.IDLE;

        init();
    }

    private void init() {
        if (isInEditMode()) {
            showPlayButton();
            return;
        }

        // Get intent extras
        final Intent callingIntent = ((Activity) getContext()).getIntent();
        if (callingIntent != null && callingIntent.getIntExtra("view_hash_extra", 0) != 0) {
            viewHash = callingIntent.getIntExtra("view_hash_extra", 0);
        }

        surfaceView = new SurfaceView(getContext());
        // The surface is drawn above the window, and the cover view is added after it so it sits
        // last among the children.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(true);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setSizeFromLayout();
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        // legacy surface type before API 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        surfaceHolder.addCallback(surfaceCallback);

        addView(surfaceView);

        // create cover view
        coverView = new View(getContext());
        coverView.setBackgroundColor(Color.WHITE);

        // set at the end
        addView(coverView);
    }

    /**
     * Cover view
     */
    View coverView;
    public View playButton;
    /**
     * Shows the play button
     */
    final void showPlayButton() {
        if (this.playButton == null) {
            final int SMALL_SIZE = (int) DeviceUtils.dpToPx(80, getContext());
            final int SMALL_PADDING = (int) DeviceUtils.dpToPx(10, getContext());
            FrameLayout.LayoutParams smallPlayLp = new FrameLayout.LayoutParams(SMALL_SIZE, SMALL_SIZE);
            smallPlayLp.gravity = Gravity.CENTER;

            ImageView playImage = new ImageView(getContext());
            playImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            playImage.setImageResource(R.drawable.play2_512x512);
            playImage.setColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN);
            playImage.setBackgroundResource(R.drawable.background_icon_play);
            playImage.setPadding(SMALL_PADDING, SMALL_PADDING, SMALL_PADDING, SMALL_PADDING);
            playImage.setLayoutParams(smallPlayLp);
            playImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The end of the video set stopped, which a tap on play clears.
                    stopped = false;
                    startPlayback();
                }
            });
            this.playButton = playImage;
        }

        // add to view if needed
        if (this.playButton.getParent() == null) {
            this.addView(this.playButton);
        }
    }

    /**
     * Handy check to detect reward video.
     */
    public final boolean isSkipDisabled() {
        // True only when video data exists and carries a reward.
        return !(videoData == null || !videoData.hasReward);
    }

    /**
     * Sets the VAST data and prepares the player for the selected media file.
     *
     * @param videoData ad tag
     */
    public void setVastTag(final VideoData videoData) {
        if (videoData == null || videoData.inLineAds == null || videoData.inLineAds.length == 0) {
            return;
        }
        this.videoData = videoData;

        // pick the first linear creative that has media files
        VASTInLine.Creative usedCreative = null;
        final VASTInLine.Creative[] inLineCreatives = videoData.inLineAds[creativeIndex].content.creatives;
        if (inLineCreatives != null) {
            for (final VASTInLine.Creative test : inLineCreatives) {
                if (test.linear != null && test.linear.mediaFiles != null && test.linear.mediaFiles.length > 0) {
                    usedCreative = test;
                    break;
                }
            }
        }
        // Without such a creative there is nothing to play, and linear stays null.
        if (usedCreative == null) {
            return;
        }
        linear = usedCreative.linear;

        // choose the media file with the best bitrate
        if (linear.mediaFiles == null || linear.mediaFiles.length == 0) {
            mediaFileIndex = -1;
        } else if (linear.mediaFiles.length == 1) {
            mediaFileIndex = 0;
        } else {
            // The file with the highest bitrate wins, and on a tie the earlier one is kept.
            // Bitrates 500, 1200, 1200 give index 1.
            int bestI = 0;
            VideoData.MediaFile best = linear.mediaFiles[bestI];

            for (int i = 1; i < linear.mediaFiles.length; i++) {
                final VideoData.MediaFile test = linear.mediaFiles[i];

                if (test.bitrate > best.bitrate) {
                    best = test;
                    bestI = i;
                }
            }

            mediaFileIndex = bestI;
        }

        // add companion
        final VideoData.Creative inlineCreative = pickLinearCreative(videoData.inLineAds[creativeIndex].content.creatives);
        if (inlineCreative != null) {
            companionAd = pickBestCompanion(((VASTInLine.Creative) inlineCreative).companionAds);
        }
        // The companion from the inline ad is preferred. Only the first wrapper is checked when
        // the inline ad has none.
        if (companionAd == null && videoData.wrapperAds != null && videoData.wrapperAds.length > 0) {
            final VideoData.Ad wrapper = videoData.wrapperAds[0]; // only the first wrapper is considered
            final VideoData.Creative wrapperCreative = pickLinearCreative(((VASTWrapper) wrapper.content).creatives);
            if (wrapperCreative != null) {
                companionAd = pickBestCompanion(((VASTWrapper.Creative) wrapperCreative).companionAds);
            }
        }
        // The parsed data is kept, but the player is only built once a surface exists.
        // surfaceCreated calls this method again.
        if (!surfaceReady) {
            return;
        }

        try {
            // add companion if anything
            if (companionAd != null && this.companionView == null) {
                this.companionView = makeCompanionView();
               this.addView(this.companionView);
            }

            // Any previous player and tracker are discarded before new ones are made, so only one
            // player drives this view.
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
            }
            this.mediaPlayer = new MediaPlayer();
            // The new player is not prepared yet, whatever the previous one was.
            prepared = false;

            // sneak in tracker of playback events (do not confuse this with vast events like 'impressions')
            if (playbackTracker != null) {
                playbackTracker.release();
            }

            playbackTracker = new VideoProgressTracker(mediaPlayer) {

                // Quartile marks are whole seconds taken from the duration in milliseconds. For
                // 30000 ms they are 7, 15 and 22, since 7500 is cut to 7 by the integer division.
                // onProgress compares with ==, so each mark fires only on the tick whose progress
                // equals it exactly.
                int skipOffset = -1,
                    firstQuartileTime = (int) (linear.duration * 0.25) / 1000,
                    midpointTime = (int) (linear.duration * 0.5) / 1000,
                    thirdQuartileTime = (int) (linear.duration * 0.75) / 1000;

                @Override
                public final void onPlaybackStarted() {
                    // hide cover
                    coverView.setVisibility(GONE);

                    // encode skip offset
                    skipOffset = linear.skipOffset != -1 && !videoData.hasReward
                            ? (linear.skipOffset / 1000)
                            : -1;

                    fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.START);
                    if (!completed) {
                        // fire impression trackers
                        if (videoData != null && videoData.inLineAds != null
                                && videoData.inLineAds[creativeIndex] != null && videoData.inLineAds[creativeIndex].content != null) {
                            if (videoData.inLineAds[creativeIndex].content.impressions != null) {
                                final String[] impressions = videoData.inLineAds[creativeIndex].content.impressions;
                                for (final String url : impressions) {
                                    // ignore empty url
                                    if (TextUtils.isEmpty(url)) {
                                        continue;
                                    }
                                    ApiClient.sendAsync(url);
                                }
                            }

                            if (videoData.wrapperAds != null) {
                                for (final VideoData.Ad wrappingAd : videoData.wrapperAds) {
                                    if (wrappingAd.content == null || ((VASTWrapper) wrappingAd.content).impressions == null) {
                                        continue;
                                    }
                                    for (final String impression : ((VASTWrapper) wrappingAd.content).impressions) {
                                        // ignore empty url
                                        if (TextUtils.isEmpty(impression)) {
                                            continue;
                                        }
                                        ApiClient.sendAsync(impression);
                                    }
                                }
                            }
                        }

                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    if (listener != null) {
                        listener.onReady();
                    }
                }

                @Override
                public final void onProgress(int progress) {
                    // video skippable?
                    if (skipOffset != -1 && progress >= skipOffset) {
                        if (!skippable) {
                            skippable = true;
                            Log.d(TAG, "Video is now skippable: progress = " + progress + ", skip offset = " + skipOffset);
                        }
                    }

                    // hide cover if anything
                    if (coverView.getVisibility() == VISIBLE) {
                        coverView.setVisibility(GONE);
                    }
                    if (progress == firstQuartileTime) {
                        Log.d(TAG, "firstQuartile = " + firstQuartileTime);
                        fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.FIRST_QUARTILE);
                    } else if (progress == midpointTime) {
                        Log.d(TAG, "midpoint = " + midpointTime);
                        fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.MIDPOINT);
                    } else if (progress == thirdQuartileTime) {
                        Log.d(TAG, "thirdQuartile = " + thirdQuartileTime);
                        fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.THIRD_QUARTILE);
                    }

                    if ( listener!=null)
                        listener.onProgress(progress,skippable);
                }

                @Override
                public final void onCompleted() {
                    // completion far from the end of the video is not treated as a real completion
                    if (!forceComplete && Math.abs(mediaPlayer.getCurrentPosition() - mediaPlayer.getDuration()) > 100) {
                        // remember the position and set the player up again
                        seekPosition = mediaPlayer.getCurrentPosition();

                        // set up again
                        playbackTracker.release();
                        mediaPlayer.release();
                        mediaPlayer = null;

                        setVastTag(videoData);
                        return;
                    }
                    Log.d(TAG, "onCompleted: ");
                    fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.COMPLETE);
                    playbackTracker.stop();
                    if (!playbackTracker.halted) {
                        playbackTracker.stop();
                    }
                    playbackTracker.lastProgress = -1;
                    playbackTracker.finished = true;
                    skipOffset = -1;
                    stopped = true;
                    completed = true;
                    // The player is rewound so that a later start plays from the beginning.
                    mediaPlayer.seekTo(0); // rewind
                    // move state respecting whether we have a companion ad or not

                    if (companionView != null) {
                        companionView.setVisibility(VISIBLE);

                        // show small replay button
                        if (replayButton == null) {
                            final int SMALL_SIZE = (int) DeviceUtils.dpToPx(32, getContext());
                            final int SMALL_PADDING = (int) DeviceUtils.dpToPx(8, getContext());
                            final int SMALL_SPACING = getResources().getDimensionPixelOffset(R.dimen.icon_spacing);
                            FrameLayout.LayoutParams smallRepeatLp = new FrameLayout.LayoutParams(SMALL_SIZE, SMALL_SIZE);
                            smallRepeatLp.gravity = Gravity.TOP | Gravity.START;
                            smallRepeatLp.setMargins(SMALL_SPACING, SMALL_SPACING, SMALL_SPACING, SMALL_SPACING);

                            ImageView replayImage = new ImageView(getContext());
                            replayImage.setImageResource(R.drawable.replay_512x512);
                            replayImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            replayImage.setBackgroundResource(R.drawable.background_icon);
                            replayImage.setPadding(SMALL_PADDING, SMALL_PADDING, SMALL_PADDING, SMALL_PADDING);
                            replayImage.setLayoutParams(smallRepeatLp);
                            replayImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Replaying sets seekPosition to 0 and rebuilds the player
                                    // from the same data. stopped is cleared so the rebuilt player
                                    // can start once prepared and sized.
                                    state = PlaybackState.REPLAYING;
                                    stopped = false;
                                    seekPosition = 0;

                                    // hide the replay button
                                    if (replayButton != null) {
                                        final ViewParent parent = replayButton.getParent();
                                        if (parent == null || !(parent instanceof ViewGroup)) {
                                            Log.d(TAG, "Error, cant hide small repeat button: repeat button parent is invalid - " + parent);
                                        } else {
                                            ((ViewGroup) parent).removeView(replayButton);
                                        }
                                    }
                                    // set up again
                                    playbackTracker.release();
                                    mediaPlayer.release();
                                    mediaPlayer = null;

                                   setVastTag(videoData);

                                    // hide companion
                                    companionView.setVisibility(View.GONE);
                                    requestLayout();
                                }
                            });

                            replayButton = replayImage;
                        }
                        if (replayButton.getParent() == null) {
                            addView(replayButton);
                        }

                        // The state must be COMPANION before CREATIVE_VIEW is fired, because
                        // fireTrackingEvent then picks the companion's trackers instead of the
                        // linear ones. COMPLETE above is fired while still in the linear state.
                        state = PlaybackState.COMPANION;
                        fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.CREATIVE_VIEW);
                    } else {
                        showPlayButton();
                        state = PlaybackState.ENDED;
                    }
                    // After completion the ad is always skippable, whatever the offset was.
                    skippable = true;
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            };

            mediaPlayer.setDataSource(linear.mediaFiles[mediaFileIndex].url);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous, and preparedListener continues the start sequence.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // playback is not started when the data source cannot be set
        }
    }
    public View replayButton;

    public View companionView;
    private View makeCompanionView() {
        final VideoData.CompanionAd companion = this.companionAd; // save reference on stack

        View result = null;
        if (companion == null) {
            return null;
        }
        String data = null;

        if (companion != null) {
            // if there's an iframe or html resource
            if (!TextUtils.isEmpty(companion.iFrameResource)) {
                data = companion.iFrameResource;
            }
            if (data == null && !TextUtils.isEmpty(companion.htmlResource)) {
                data = companion.htmlResource;
            }
            if (data != null) {
                final WebView webView = new WebView(getContext());

                webView.setScrollContainer(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

                webView.setFocusableInTouchMode(false);
                // Focus is requested on press and release so that content inside the page can take
                // input. Returning false lets the WebView still handle the touch.
                webView.setOnTouchListener(new OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                if (!v.hasFocus())
                                    v.requestFocus();
                                break;
                        }
                        return false;
                    }
                });
                // Allow JS and high render priority
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);


                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setSupportZoom(false);

                if (URLUtil.isValidUrl(data)) {
                    webView.loadUrl(data);
                } else {
                    webView.loadDataWithBaseURL("blarg://ignored", data, "text/html", "utf-8", "");
                }
                result = webView;
            } else if (companion.staticResource != null && companion.staticResource.isValid()) {
                final int LP_WRAP = LayoutParams.WRAP_CONTENT;
                final LayoutParams progressLP = new LayoutParams(LP_WRAP, LP_WRAP);
                progressLP.gravity = Gravity.CENTER;

                final ProgressBar progress = new ProgressBar(getContext());
                progress.setLayoutParams(progressLP);
                final ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final String clickUrl = companion.clickThroughUrl;

                // The click handler is set only after the loader runs its callback, and only for a
                // non-empty click URL.
                ImageLoader.ImageViewLoader loader = new ImageLoader.ImageViewLoader(companion.staticResource.url, imageView, new Runnable() {
                    public void run() {
                        if (clickUrl != null && clickUrl.length() > 0) {
                            imageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final boolean overridden = BaseAdView.openLink(getContext(), clickUrl, viewHash);

                                    // The broadcast action ends with viewHash, so it reaches only
                                    // receivers registered for this view.
                                    if (overridden) {
                                        // Send a local broadcast message that we'll be
                                        // leaving this app
                                        Intent clickIntent = new Intent(
                                                "com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + viewHash);
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(clickIntent);
                                    }
                                }
                            });
                        }
                    }
                });
                loader.start();

                final FrameLayout innerContainer = new FrameLayout(getContext());
                innerContainer.setBackgroundColor(Color.BLACK);
                innerContainer.setClickable(true);
                // The progress bar is added before the image, so the loaded image is drawn over
                // it.
                innerContainer.addView(progress);
                innerContainer.addView(imageView);
                result = innerContainer;
            }
        }

        if (result == null) {
            return null;
        }

        // hidden until the video completes
        result.setVisibility(View.GONE);

        // set layout params
        final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        result.setLayoutParams(lp);

        return result;
    }

    /**
     * Picks the companion ad to show. Returns {@code null} if there is none.
     */
    private static VideoData.CompanionAd pickBestCompanion(final VideoData.CompanionAd[] list) {
        // prefer iframe over html over static resources
        int htmlPos = -1;
        int staticPos = -1;
        // Null entries are skipped. The first iframe companion returns at once. Otherwise the last
        // HTML one wins, then the last static one, because later matches overwrite the index. For
        // [static, html, html], index 2 is returned.
        for (int i = 0; i < list.length; i++) {
            final VideoData.CompanionAd test = list[i];
            if (test == null) {
                continue;
            }

            // first try iframe resource
            if (test.iFrameResource != null && test.iFrameResource.length() > 0) {
                // iframe found, return immediately
                return test;
            } else if (test.htmlResource != null && test.htmlResource.length() > 0) {
                // less priority
                htmlPos = i;
            } else if (test.staticResource != null && test.staticResource.isValid() && !TextUtils.isEmpty(test.staticResource.url)) {
                // last resort
                staticPos = i;
            }
        }

        if (htmlPos != -1) {
            return list[htmlPos];
        } else if (staticPos != -1) {
            return list[staticPos];
        }
        // Returns null when no entry has any usable resource.
        return null;
    }

    /**
     * Sizes the view to the aspect ratio of the selected media file unless the
     * companion is shown.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In the layout editor the given sizes are used as exact sizes. Without a selected media
        // file, or while the companion is shown, the normal measurement applies.
        if (isInEditMode()) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
            return;
        } else if (linear == null || mediaFileIndex < 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else if (state == PlaybackState.COMPANION) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final Point displaySize = new Point(widthSize, heightSize);
        final Point adjustedSize = computeCenterCropSize(linear, mediaFileIndex, displaySize);
        if (adjustedSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedSize.x, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(adjustedSize.y, MeasureSpec.EXACTLY));
    }

    /**
     * Computes the view size that fits the selected media file into the given
     * display size keeping its aspect ratio.
     *
     * @param linearAd the current linear creative
     * @param mediaFileIndex index of the selected media file
     * @param displaySize the available size
     * @return a {@link Point} the returned point's coordinate represents the
     *         proper view size
     */
    private static Point computeCenterCropSize(final VASTInLine.Linear linearAd,
                                               final int mediaFileIndex,
                                               final Point displaySize) {
        if (linearAd == null) {
            return null;
        }

        final VideoData.MediaFile mediaFile = linearAd.mediaFiles[mediaFileIndex];
        // The scale is the smaller of the two ratios, so the video fits inside the available size.
        // For 1080x1920 available and a 1280x720 file, the scale is 0.84375, which gives 1080x608
        // after rounding 607.5.
        final float scale = Math.min(displaySize.x/(float)mediaFile.width, displaySize.y/(float)mediaFile.height);

        return new Point(Math.round(mediaFile.width*scale), Math.round(mediaFile.height*scale));
    }

    /**
     * Handles size change of the view and re-lays out the {@link SurfaceView}.
     *
     * @param w Current width for the view
     * @param h Current height for the view
     * @param oldw Old width of the view
     * @param oldh Old height of the view
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "onSizeChanged: " + w + "x" + h);
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isInEditMode())
            surfaceView.requestLayout();
        // Sizing once is enough to mark the view as sized, and a start deferred by onPrepared is
        // carried out here.
        viewSized = true;
        if (playPending && prepared && !isPlaying()) {
            startPlayback();
        }
    }

    /**
     * Intercept configuration changes and re-measure the view.
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // request for re-measure and forcing size-changed event
        measure(0, 0);
    }

    /**
     * Handy method to check whether player is playing
     */
    public final boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * Duration of the video in seconds
     */
    public int getVideoDuration() {
        if (linear == null) {
            return -1;
        }
        // Milliseconds are cut to whole seconds, so 30500 gives 30. The result is -1 when no
        // creative is selected.
        final int seconds = (int) (linear.duration / 1000);
        return seconds;
    }

    /**
     * Receives video playback life cycle events.
     */
    public interface PlaybackListener {
        /**
         * When video starts playback
         */
        void onStart();

        /**
         * When playback progresses
         *
         * @param progressTime current time in seconds
         * @param skipAllowed if skip is allowed
         * */
        void onProgress(final int progressTime, final boolean skipAllowed);

        /**
         * When video completes
         */
        void onComplete();

        /**
         * When playback has started
         */
        void onReady();
    }

    /**
     * Set listener for video life cycle events
     */
    public void setListener(final PlaybackListener listener) {
        // The listener is assigned on the UI thread after pending messages, so callbacks running
        // before that still see the previous listener.
        post(new Runnable() {
            @Override
            public void run() {
                NativeVideoView.this.listener = listener;
            }
        });
    }

    /**
     * Checkers whether the current video data has click through
     */
    public final boolean hasClickThrough() {
        return linear != null && linear.clicks != null && !TextUtils.isEmpty(linear.clicks.clickThrough);
    }

    /**
     * We fire click trackers whenever user chooses to follow
     * on "More information" link.
     */
    public final void fireClickTrackers() {
        if (linear == null || linear.clicks == null) {
            return;
        }

        // handle base
        if (!TextUtils.isEmpty(linear.clicks.clickTracking)) {
            final String s = expandMacros(linear.clicks.clickTracking);
            ApiClient.sendAsync(s);
        }

        // handle other trackers let them be fired here now
        if (videoData == null || videoData.wrapperAds == null) {
            return;
        }
        for (final VideoData.Ad wrapperAd : videoData.wrapperAds) {
            if (wrapperAd == null || wrapperAd.content == null || ((VASTWrapper) wrapperAd.content).creatives == null) {
                continue;
            }
            for (final VASTWrapper.Creative wrapperAdCreative : ((VASTWrapper) wrapperAd.content).creatives) {
                if (wrapperAdCreative == null || wrapperAdCreative.linear == null || wrapperAdCreative.linear.clicks == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(wrapperAdCreative.linear.clicks.clickTracking)) {
                    final String s = expandMacros(wrapperAdCreative.linear.clicks.clickTracking);
                    ApiClient.sendAsync(s);
                }
            }
        }
    }

    /**
     * Turn the sound off. This will send event to the server.
     */
    public final void mute() {
        // Without a player nothing changes and no event is sent. The same rule applies to unmute.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(0, 0);
        muted = true;
        fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.MUTE);
    }

    /**
     * Turn the sound on. This will send event to the server.
     */
    public final void unmute() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(1, 1);
        muted = false;
        fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.UNMUTE);
    }

    /**
     * Starts playback from the current position
     */
    final void startPlayback() {
        // stopped starts as true, so nothing plays until resume() or the replay button clears it.
        // A prepared player alone never starts playback.
        if (stopped) {
            return;
        }

        // Hide play button if showing
        if (playButton != null) {
            ViewParent parent = playButton.getParent();
            if (parent == null || !(parent instanceof ViewGroup)) {
                Log.d(TAG, "Error, cant hide repeat button: repeat button parent is invalid - " + parent);
            } else {
                ((ViewGroup) parent).removeView(playButton);
            }
        }

        // force size changed event before playback will start
        if (surfaceView.getHeight() != surfaceView.getLayoutParams().height) {
            surfaceView.requestLayout();
        }

        // The saved position is consumed once and reset to -1, so a later start continues from
        // where the player is.
        if (seekPosition >= 0) {
            mediaPlayer.seekTo(seekPosition);
            seekPosition = -1;
        }

        mediaPlayer.start();
        if (playbackTracker != null) {
            // start tracking progress of the player
            if (playbackTracker.player == null) {
                Log.d(TAG, "Can't run " + VideoProgressTracker.class.getSimpleName() + ". Illegal state.");
            } else {
                playbackTracker.player.setOnCompletionListener(playbackTracker.completionListener);
                playbackTracker.halted = false;
                playbackTracker.progressTask.run();
            }
        }
        playPending = false;

        // set player state
        if (completed) {
            state = PlaybackState.REPLAYING;
            fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.REWIND);
        } else {
            state = PlaybackState.PLAYING;
        }
    }

    /**
     * Resumes playback from the current position
     */
    public final void resume() {
        // stopped is cleared before the checks, so a start that is still pending can run later
        // from surfaceCreated, onPrepared or onSizeChanged.
        stopped = false;
        if (!surfaceReady) {
            // Without a surface the request is remembered, and surfaceCreated calls resume() again
            // once the surface exists.
            playPending = true;
            return;
        } else if (state == PlaybackState.COMPANION) {
            // nothing to resume while the companion is shown
            return;
        }

        Log.d(TAG, "Resuming video: current position = " + seekPosition);
        // This starts playback here when a position was saved (seekPosition >= 0), or when the
        // prepared or size callbacks, which give the first start, came while stopped. An ended
        // video is not restarted. RESUME below is fired even when nothing was started.
        if (mediaPlayer != null && !isPlaying() && (seekPosition >= 0 || !completed) && prepared && viewSized) {
            startPlayback();
        }
        fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType.RESUME);
    }

    /**
     * Handy check for the companion ad.
     *
     * @return {@code true} if there is a companion ad otherwise {@code false}
     */
    public final boolean hasCompanion() {
        return companionAd != null;
    }

    /**
     * Picks the first valid creative from the list.
     *
     * @return the creative or {@code null} if there is not such
     */
    private static VideoData.Creative pickLinearCreative(final VideoData.Creative[] creatives) {
        // Returns the first non-null creative that reports itself valid, or null for a null or
        // empty array.
        if (creatives == null || creatives.length == 0) {
            return null;
        }

        for (final VideoData.Creative test : creatives) {
            if (test != null && test.isValid()) {
                return test;
            }
        }

        return null;
    }

    /**
     * Fires events of the specified type. First the events defined for the VAST
     * are fired and then the events from the wrappers are fired.
     *
     * @param eventType the type to fire
     */
    public final void fireTrackingEvent(final VideoData.TrackingEvent.TrackingEventType eventType) {
        if (eventType == null) {
            return;
        }

        // In COMPANION state only companion trackers are fired, both inline and in every wrapper.
        // In any other state only the linear trackers are fired.
        if (state == PlaybackState.COMPANION) {
            if (companionAd != null) {
                fireEvents(eventType, companionAd.trackingEvents);
            }
        } else if (linear != null) {
            fireEvents(eventType, linear.trackingEvents);
        }

        // fire for all wrappers
        if (videoData.wrapperAds != null) {
            for (final VideoData.Ad wrapperAd : videoData.wrapperAds) {
                if (wrapperAd.content == null || ((VASTWrapper) wrapperAd.content).creatives == null) {
                    continue;
                }

                for (final VASTWrapper.Creative wrapperCreative : ((VASTWrapper) wrapperAd.content).creatives) {
                    if (state == PlaybackState.COMPANION) {
                        if (wrapperCreative != null && wrapperCreative.companionAds != null) {
                            for (final VideoData.CompanionAd companionAd : wrapperCreative.companionAds) {
                                if (companionAd != null) {
                                    fireEvents(eventType, companionAd.trackingEvents);
                                }
                            }
                        }
                    } else {
                        if (wrapperCreative != null && wrapperCreative.linear != null) {
                            fireEvents(eventType, wrapperCreative.linear.trackingEvents);
                        }
                    }
                }
            }
        }
    }

    /**
     * The same as {@link #fireTrackingEvent(VideoData.TrackingEvent.TrackingEventType)} but
     * excludes wrappers.
     *
     * @param eventType type of the event
     * @param events list of the events to fire
     */
    private void fireEvents(final VideoData.TrackingEvent.TrackingEventType eventType,
                            final VideoData.TrackingEvent[] events) {
        if (events == null) {
            return;
        }
        for (final VideoData.TrackingEvent event : events) {
            // Every event whose type matches is sent, so duplicate entries are each sent.
            if (event.type == eventType) {
                ApiClient.sendAsync(expandMacros(event.url));
            }
        }
    }

    /**
     * Expands macros in the specified url. Supports basic macros only:
     * <ul>
     * <li>[CACHEBUSTING]</li>
     * <li>[CONTENTPLAYHEAD]</li>
     * <li>[ASSETURI]</li>
     * </ul>
     *
     * @param url URL which would be expanded
     * @return a string value ready for sending
     */
    public final String expandMacros(final String url) {
        String s = url;

        // cache busting
        s = s.replaceAll("\\[CACHEBUSTING\\]", cacheBuster);
        // Companions have no playhead, so [CONTENTPLAYHEAD] is replaced with an empty string.
        // [ASSETURI] becomes the iframe, HTML or static resource, in that order of preference.
        if (state == PlaybackState.COMPANION) {
            // companion ads have no content playhead
            s = s.replaceAll("\\[CONTENTPLAYHEAD\\]", "");
            // replace asset uri
            String assetUri = companionAd.iFrameResource;
            if (TextUtils.isEmpty(assetUri)) {
                assetUri = companionAd.htmlResource;
            }
            if (TextUtils.isEmpty(assetUri)) {
                assetUri = companionAd.staticResource.url;
            }
            s = s.replaceAll("\\[ASSETURI\\]", assetUri);
        } else {
            // current position
            int position = mediaPlayer == null ? seekPosition : mediaPlayer.getCurrentPosition();

            final String lengthStr = mediaPlayer == null
                    ? ""
                    : millisecondsToStringOffset(position);

            s = s.replaceAll("\\[CONTENTPLAYHEAD\\]", lengthStr);

            // asset uri
            s = s.replaceAll("\\[ASSETURI\\]", linear.mediaFiles[mediaFileIndex].url);
        }

        return s;
    }

    /**
     * Makes a {@link String} representation of milliseconds as hours, minutes,
     * seconds and milliseconds.
     *
     * @param millis the offset in milliseconds
     * @return the formatted offset
     */
    private static String millisecondsToStringOffset(final long millis) {
        long offsetInMillis = millis;
        String sign = "";
        if (offsetInMillis < 0) {
            sign = "-";
            offsetInMillis = Math.abs(offsetInMillis);
        }
        StringBuilder result = new StringBuilder(20);
        // A negative offset gets a leading "-" and is formatted by its absolute value. 3723004 ms
        // splits into 1 hour, 2 minutes, 3 seconds and 4 milliseconds, appended with widths 0, 2,
        // 2 and 3.
        NumberFormatter.appendPadded(result, sign, 0, offsetInMillis / 3600000L);
        NumberFormatter.appendPadded(result, ":", 2, offsetInMillis % 3600000L / 60000L);
        NumberFormatter.appendPadded(result, ":", 2, offsetInMillis % 60000L / 1000L);
        NumberFormatter.appendPadded(result, ".", 3, offsetInMillis % 1000L);
        return result.toString();
    }

    /**
     * Returns one of the PlaybackState constants.
     */
    int getStatus() {
        return state;
    }
}
