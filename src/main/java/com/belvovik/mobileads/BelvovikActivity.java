/*
 * Shows a loaded ad full screen, either HTML content in a web view or a video read back from the
 * zone's shared-preference entries and cache files, and relays lifecycle events through the static
 * listeners set by setListeners. onCreate picks the content view from the parcelled ad,
 * onWindowFocusChanged stamps when the ad first became visible, and isCloseAllowed uses that stamp
 * to gate onBackPressed and the close button. For rewarded video an optional pre-roll message
 * covers the video until its play button is pressed, and a post-roll message can replace the
 * screen on the first allowed close. onDestroy clears the zone's video cache, reports the close
 * and drops the static listeners.
 */
package com.belvovik.mobileads;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvovik.mobileads.ads.BelvovikRewardedVideo;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.ui.CustomVideoView;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Full-screen host for one interstitial or rewarded-video ad. Listeners are static because the ad
 * object hands them over before the activity exists. Only one instance is expected at a time;
 * BelvovikInterstitial.show checks isActivityShowing before starting it.
 */
public final class BelvovikActivity extends AppCompatActivity implements View.OnClickListener {
    final static String logTag = BelvovikActivity.class.getSimpleName();
    /**
     * Static so BelvovikInterstitial can test it before starting another instance; set true in
     * onCreate and false in onDestroy.
     */
    private static boolean activityShowing = false;
    View contentView;
    View closeButton;
    AdContent ad;
    /**
     * Time in milliseconds of the first window focus; it stays -1 until then, which keeps
     * isCloseAllowed returning false.
     */
    private long shownAt = -1;
    private String zoneId;
    /**
     * Keeps the post-roll message to one showing, so the next close request after it finishes the
     * activity.
     */
    private boolean postRollShown = false;
    static BelvovikListener listener;
    static OnRewardedListener rewardListener;
    /**
     * Hash of the ad that registered the static listeners; clearListeners compares against it, and
     * HTML link clicks pass it to BelvovikBrowser.open.
     */
    static int viewHash;

    public static boolean isActivityShowing() {
        return activityShowing;
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        // Reaching here means another launch arrived while this instance exists; the error goes to
        // the current listener and this instance finishes.
        if (listener != null) {
            listener.onAdFailedToLoad(BelvovikError.ALREADY_DISPLAYED);
        }
        finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityShowing = true;

        /*
         *  setup as fullscreen
         */
        BelvovikActivity activity = this;
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Below Jelly Bean the window flag hides the status bar; from Jelly Bean on the system UI
        // flag does it, and any platform action bar is hidden as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            ActionBar actionBar;
            if ((actionBar = activity.getActionBar()) != null) {
                actionBar.hide();
            }
        }

        // The layout must provide closeButton and the container FrameLayout that addToContainer
        // fills.
        setContentView(R.layout.interstitial);
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        // These extra keys must match the ones BelvovikInterstitial.createIntent writes.
        zoneId = getIntent().getStringExtra("com.belvovik.mobileads.AbstractAd.AD_ZONE_TAG");
        // If the extra holds neither HtmlAd nor RewardedAdContent, or is missing, contentView
        // stays null, so isCloseAllowed returns false and back presses are ignored.
        ad = getIntent().getParcelableExtra(AdContent.class.getSimpleName());

        if (ad instanceof HtmlAd) {
            final AdWebView adWebView = new AdWebView(activity, new AdWebView.Listener() {
                @Override
                public void onLoaded() {
                    // The web view is already in the container from below; addToContainer removes
                    // all children first, so re-adding the same view after load does not duplicate
                    // it.
                    addToContainer(contentView);
                }

                @Override
                public String onUrlClicked(String url) {
                    // Links for the in-app browser and external links both report
                    // onAdLeftApplication; any other URL only returns null.
                    if (BelvovikBrowser.shouldOpenInBrowser(url)) {
                        BelvovikBrowser.open(activity, url, viewHash);
                        if (listener != null) {
                            listener.onAdLeftApplication();
                        }
                    } else if (BelvovikBrowser.isExternalLink(url)) {
                        BelvovikBrowser.openExternal(activity, url);
                        if (listener != null) {
                            listener.onAdLeftApplication();
                        }
                    }
                    return null;
                }
            });
            adWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addToContainer(adWebView);
            contentView = adWebView;
            adWebView.loadHtml(((HtmlAd) ad).html);

        } else if (ad instanceof RewardedAdContent) {
            // Any missing or stale cache piece ends here as an IOException, reported to the
            // listener as REQUEST_FAILED, and the activity finishes.
            try {
                final VideoAdView videoAd = new VideoAdView(activity);
                String zoneId = activity.zoneId;
                SharedPreferences preferences = videoAd.getContext().getApplicationContext()
                        .getSharedPreferences(VideoAdView.PREFERENCES_NAME, Context.MODE_PRIVATE);
                // Cache entries are keyed by zone id plus a suffix: for zone "42" the link is
                // under "42vd" and the timestamp under "42tm", and the cache directory holds
                // "42vst" (the VAST XML) and "42vd" (the video).
                String cachedVideoUrl = preferences.getString(zoneId + "vd", null);
                long cachedAt = preferences.getLong(zoneId + "tm", -1L);
                // A missing or expired timestamp clears the zone's cache before failing, while a
                // missing link, directory or file only fails.
                if (cachedAt == -1L) {
                    VideoAdView.clearCache(zoneId, videoAd.getContext());
                    throw new IOException("Cached video file timestamp was not found. Deleting files.");
                }
                // cached videos expire after one hour
                if (System.currentTimeMillis() > cachedAt + DateUtils.HOUR_IN_MILLIS) {
                    // With cachedAt at 1,000 ms the entry is still used at 3,601,000 ms and
                    // expired at 3,601,001 ms.
                    VideoAdView.clearCache(zoneId, videoAd.getContext());
                    throw new IOException("Cached video is out of date. Deleting files.");
                }
                if (TextUtils.isEmpty(cachedVideoUrl)) {
                    throw new IOException("Cached video source link not found");
                }
                // initialize
                videoAd.videoUrl = cachedVideoUrl;
                File cacheDirectory = FileUtils.getCacheDirectory(videoAd.getContext());
                if (!cacheDirectory.exists()) {
                    throw new IOException("Cached directory not found");
                }
                File vastFile = new File(cacheDirectory, zoneId + "vst");
                if (!vastFile.exists()) {
                    throw new IOException("Cached video for zone " + zoneId + " not found");
                }
                try {
                    // The parsed VAST content goes into rewardedContent, which the pre-roll check
                    // below reads; XML errors are wrapped so the single IOException handler covers
                    // them.
                    videoAd.rewardedContent = RewardedAdContent.parseVast(FileUtils.readFile(vastFile));
                } catch (XmlPullParserException e) {
                    throw new IOException("Error reading cached VAST tag for zone " + zoneId, e);
                }
                File videoFile = new File(cacheDirectory, zoneId + "vd");
                if (!videoFile.exists()) {
                    throw new IOException("Cached video for zone " + zoneId + " not found");
                }
                // Playback uses the local video file; the cached link is only stored in videoUrl.
                videoAd.videoView.setVideoURI(Uri.fromFile(videoFile));
                videoAd.setIsControlsVisible(true);
                // The video view gets progress tracking and VideoAdView as its event listener,
                // while VideoAdView's own listener finishes the activity on onCachedVideoEnded.
                videoAd.videoView.setProgressTracker(new VideoProgressTracker(videoAd));
                videoAd.videoView.setListener(videoAd);
                videoAd.setListener(new VideoAdView.Listener() {
                    @Override
                    public void onCachedVideoEnded() {
                        activity.finish();
                    }
                });
                addToContainer(videoAd);
                contentView = videoAd;
                // check if we need to display message before video
                if (getIntent().hasExtra(BelvovikRewardedVideo.class.getSimpleName())
                        && videoAd.rewardedContent.isRewarded()
                        && videoAd.rewardedContent.rewardProvider.preRollEnabled) {

                    // show the message view before the video
                    final Reward reward = videoAd.getReward();
                    // Inflated without a parent and later added over the whole window by
                    // addContentView, so the message sits outside the container.
                    final View preMessageView = activity.getLayoutInflater().inflate(R.layout.video_pre_message, null, false);
                    Button playButton = (Button) preMessageView.findViewById(R.id.videoStartButton);
                    TextView rewardLabel = (TextView) preMessageView.findViewById(R.id.videoRewardLabel);
                    ImageView rewardImage = (ImageView) preMessageView.findViewById(R.id.videoRewardImage);

                    // An empty type falls back to the default string, and an amount of 0 becomes
                    // an empty string, so the message shows no number rather than "0".
                    String rewardType = TextUtils.isEmpty(reward.type) ? activity.getString(R.string.video_reward_default_type) : reward.type;
                    String rewardAmount = reward.amount == 0 ? "" : String.valueOf(reward.amount);
                    rewardLabel.setTypeface(FontUtils.getBoldTypeface(activity));
                    rewardLabel.setText(String.format(activity.getString(R.string.video_pre_reward_message), rewardAmount, rewardType));
                    playButton.setTypeface(FontUtils.getRegularTypeface(activity));
                    playButton.setText(String.format(activity.getString(R.string.video_reward_start_button)));
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reveals the container hidden below, removes the message view from
                            // the window, then starts playback only if the content is still a
                            // VideoAdView.
                            activity.findViewById(R.id.container).setVisibility(View.VISIBLE);
                            if (preMessageView.getParent() != null) {
                                ((ViewGroup) preMessageView.getParent()).removeView(preMessageView);
                            }
                            if (activity.contentView instanceof VideoAdView) {
                                ((VideoAdView) activity.contentView).playVideo();
                            }
                        }
                    });
                    if (!TextUtils.isEmpty(reward.imageUrl)) {
                        new ImageLoader.ImageLoadTask(reward.imageUrl, rewardImage, null).start();
                    }
                    // The pre-roll close button finishes at once, without going through
                    // isCloseAllowed.
                    preMessageView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.finish();
                        }
                    });

                    // display displayed message view and hide video ad
                    activity.findViewById(R.id.container).setVisibility(View.GONE);
                    activity.addContentView(preMessageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                } else {
                    // Without a pre-roll, playback begins directly in onCreate.
                    videoAd.playVideo();
                }

            } catch (IOException e) {
                // The static listener can already be null, for example after clearListeners or a
                // previous onDestroy.
                if (listener != null) {
                    listener.onAdFailedToLoad(BelvovikError.REQUEST_FAILED);
                }
                finish();
            }
        }
    }

    /**
     * Must run before the activity starts, since onCreate and later callbacks read these static
     * fields; a later call replaces the previous ad's listeners.
     */
    public static void setListeners(BelvovikListener listener, OnRewardedListener rewardListener, int hash) {
        BelvovikActivity.listener = listener;
        BelvovikActivity.viewHash = hash;
        BelvovikActivity.rewardListener = rewardListener;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain is stored, so losing and regaining focus does not restart the
        // one-second close delay.
        if (hasFocus && shownAt <= 0) {
            shownAt = System.currentTimeMillis();
        }
    }

    /**
     * Keeps the container at exactly one child and gives that child the interstitial_ad id.
     */
    private void addToContainer(View view) {
        FrameLayout container = (FrameLayout) findViewById(R.id.container);
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        container.addView(view);
        view.setId(R.id.interstitial_ad);
    }

    @Override
    protected final void onDestroy() {
        // Clears the zone's cached video on every destroy, HTML ads included, before onAdClosed
        // reaches the listener.
        VideoAdView.clearCache(zoneId, this);
        super.onDestroy();
        if (listener != null) {
            listener.onAdClosed();
        }
        // Reset only after onAdClosed, so a show call made from within that callback still sees
        // isActivityShowing true.
        activityShowing = false;
        if (contentView instanceof AdWebView) {
            ((AdWebView) contentView).destroy();
        }
        if (contentView instanceof VideoAdView) {
            VideoAdView videoAd = (VideoAdView) contentView;
            // Stops playback, resets the video view's playing flag, progress handler and saved
            // position, and drops VideoAdView's listener and handler.
            videoAd.stopPlayback();
            if (videoAd.videoView != null) {
                CustomVideoView videoView = videoAd.videoView;
                videoView.setPlaying(false);
                if (videoView.progressHandler != null) {
                    videoView.progressHandler.stop();
                    videoView.progressHandler = null;
                }
                videoView.savedPosition = 0;
            }
            videoAd.listener = null;
            videoAd.handler = null;
        }
        // Drops the static listeners whatever hash registered them, unlike clearListeners.
        listener = null;
        rewardListener = null;
    }

    @Override
    public final void onBackPressed() {
        if (isCloseAllowed()) {
            // The first allowed close on a video with a post-roll swaps the whole window content
            // for the post-roll message instead of finishing; its close button routes back here
            // through onClick, and with postRollShown set that call finishes.
            if (contentView instanceof VideoAdView && ((VideoAdView) contentView).hasPostRoll() && !postRollShown) {
                // Display the postroll message now.
                final Reward reward = ((VideoAdView) contentView).getReward();
                final View postMessageView = getLayoutInflater().inflate(R.layout.video_post_message, null, false);
                TextView rewardLabel = (TextView) postMessageView.findViewById(R.id.videoRewardLabel);
                ImageView rewardImage = (ImageView) postMessageView.findViewById(R.id.videoRewardImage);

                String rewardType = TextUtils.isEmpty(reward.type) ? getString(R.string.video_reward_default_type) : reward.type;
                String rewardAmount = reward.amount == 0 ? "" : String.valueOf(reward.amount);
                rewardLabel.setTypeface(FontUtils.getBoldTypeface(this));
                rewardLabel.setText(String.format(getString(R.string.video_post_reward_message), rewardAmount, rewardType));
                // Unlike the pre-roll, a missing image URL shows the bundled default drawable.
                if (TextUtils.isEmpty(reward.imageUrl)) {
                    rewardImage.setImageResource(R.drawable.reward_default);
                } else {
                    new ImageLoader.ImageLoadTask(reward.imageUrl, rewardImage, null).start();
                }
                postMessageView.findViewById(R.id.closeButton).setOnClickListener(this);
                setContentView(postMessageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                postRollShown = true;
            } else {
                finish();
            }
        }
    }

    private boolean isCloseAllowed() {
        // Closing needs a recorded first focus, a content view and an ad; otherwise back presses
        // are ignored.
        if (shownAt > 0
                && contentView != null
                && ad != null) {
            // Close is blocked for one second after first focus: with shownAt at 5,000 ms a press
            // at 5,900 ms is ignored and one at 6,000 ms goes on.
            if (shownAt + 1000 > System.currentTimeMillis()) {
                return false;
            }
            if (ad instanceof RewardedAdContent) {
                // For rewarded content onCreate sets a VideoAdView as contentView; close waits
                // until its completed flag is set.
                VideoAdView videoAd = (VideoAdView) contentView;
                return videoAd.completed;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onClick(View v) {
        // The layout's close button and the post-roll's both use this handler, so those closes
        // pass the same gate in onBackPressed.
        if (v.getId() == R.id.closeButton) {
            onBackPressed();
        }
    }

    // clears the listeners if they were registered for the given ad hash
    public static void clearListeners(int hash) {
        // Only a matching hash clears, so destroying an ad that is not the registered one leaves
        // the current ad's listeners in place.
        if (BelvovikActivity.viewHash == hash) {
            BelvovikActivity.viewHash = 0;
            BelvovikActivity.listener = null;
            BelvovikActivity.rewardListener = null;
        }
    }
}
