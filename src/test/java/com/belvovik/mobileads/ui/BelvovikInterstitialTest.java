/*
 * Runs BelvovikInterstitial through load, show and close against the stub server. showAd only
 * starts an intent from the host, so each test builds the BelvovikActivity from that intent itself
 * and advances Robolectric's clock to cross the one-second close delay. Listener calls become
 * strings, with load failures and refusals as error names, and tearDown destroys shown activities
 * before their ads.
 */
package com.belvovik.mobileads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.TestSupport;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * BelvovikActivity's close rule reads System.currentTimeMillis(); Robolectric drives that call
 * by its clock (idleFor) only in instrumented classes, so the activity is instrumented here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvovik.mobileads.ui.BelvovikActivity")
public class BelvovikInterstitialTest {
    private AdServer server;
    private Activity host;
    private final List<String> events = new ArrayList<>();
    private final List<BelvovikInterstitial> ads = new ArrayList<>();
    /**
     * Controllers of started activities, destroyed in tearDown.
     */
    private final List<ActivityController<BelvovikActivity>> shown = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The host activity is where showAd starts its intents.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (ActivityController<BelvovikActivity> c : shown) {
            c.destroy();
        }
        for (BelvovikInterstitial ad : ads) {
            ad.destroy();
        }
        server.stop();
    }

    private final BelvovikListener listener = new BelvovikListener() {
        @Override
        public void onAdLoaded() {
            // Tells whether onAdLoaded came on the main thread; loaded() accepts only the
            // main-thread form.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? "loaded" : "loaded off main");
        }

        @Override
        public void onAdFailedToLoad(BelvovikError error) {
            events.add(error.name());
        }

        @Override
        public void onAdOpened() {
            events.add("opened");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onAdLeftApplication() {
            events.add("left");
        }
    };

    /** An interstitial of zone 1002 whose listener writes to events. */
    private BelvovikInterstitial newAd() {
        // A new ad per call, kept for tearDown; every ad shares the one listener.
        BelvovikInterstitial ad = new BelvovikInterstitial();
        ads.add(ad);
        ad.setZoneId("1002");
        ad.setAdListener(listener);
        return ad;
    }

    private BelvovikInterstitial loaded() {
        BelvovikInterstitial ad = newAd();
        ad.loadAd(host);
        // Waits for the first listener call, which must be the load.
        TestSupport.waitUntil(() -> !events.isEmpty());
        // Removed so later checks see only what follows the load.
        assertEquals("loaded", events.remove(0));
        assertTrue(ad.isReady());
        return ad;
    }

    /** Starts the BelvovikActivity of an intent showAd started. */
    private BelvovikActivity start(Intent intent) {
        // Robolectric records started intents without launching them, so the activity is created
        // here from the captured intent.
        ActivityController<BelvovikActivity> c = Robolectric.buildActivity(BelvovikActivity.class, intent);
        shown.add(c);
        return c.setup().get();
    }

    private BelvovikActivity show(BelvovikInterstitial ad) {
        ad.showAd(host);
        return start(shadowOf(host).getNextStartedActivity());
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs what falls due, which also moves the
        // time the activity reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadedAdShowsItsMarkupFullScreenAndClosesAfterOneSecond() {
        BelvovikInterstitial ad = loaded();
        BelvovikActivity activity = show(ad);

        FrameLayout container = activity.findViewById(R.id.container);
        MRAIDView mraid = (MRAIDView) container.getChildAt(0);
        assertTrue(shadowOf(mraid).getLastLoadDataWithBaseURL().data.contains("Belvovik test interstitial"));
        View close = activity.findViewById(R.id.closeButton);
        // Hidden until a second has passed since showing.
        assertEquals(View.GONE, close.getVisibility());

        idleFor(1000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Runs the work the click posted before checking the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("closed"), events);
        // The one request the load made was for zone 1002.
        assertEquals("1002", server.requests().get(0).param("r"));
    }

    @Test
    public void linkInTheAdOpensOutsideTheAppAndFinishes() {
        BelvovikActivity activity = show(loaded());
        MRAIDView mraid = (MRAIDView) ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);

        // True: the activity handles the link itself, starts ACTION_VIEW with the URL and
        // finishes, reporting opened then left.
        assertTrue(shadowOf(mraid).getWebViewClient().shouldOverrideUrlLoading(mraid, "http://example.com/interstitial-click"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/interstitial-click", browser.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(List.of("opened", "left"), events);
    }

    @Test
    public void showBeforeLoadIsNotReady() {
        newAd().showAd(host);
        // Nothing is loaded yet, so showAd reports NOT_READY through the listener and starts
        // nothing.
        assertEquals(List.of("NOT_READY"), events);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void secondFullScreenAdIsRefused() {
        BelvovikInterstitial first = loaded();
        BelvovikInterstitial second = loaded();
        // Both pass showAd's check: no activity is created yet. The second activity refuses itself.
        first.showAd(host);
        second.showAd(host);
        BelvovikActivity firstActivity = start(shadowOf(host).getNextStartedActivity());
        BelvovikActivity refused = start(shadowOf(host).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
        assertFalse(firstActivity.isFinishing());
        // The refusal reaches the shared listener as REQUEST_FAILED; events cannot tell which ad
        // it came from.
        assertEquals(List.of("REQUEST_FAILED"), events);

        // Now a full-screen ad is live, so showAd itself refuses with ALREADY_DISPLAYED and starts
        // no activity.
        second.showAd(host);
        assertEquals(List.of("REQUEST_FAILED", "ALREADY_DISPLAYED"), events);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void closeWithinTheFirstSecondIsIgnored() {
        BelvovikActivity activity = show(loaded());

        // 900 ms after showing is still inside the one-second delay, so both the close button and
        // back are ignored.
        idleFor(900);
        activity.findViewById(R.id.closeButton).performClick();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(events.isEmpty());

        // 100 ms more reaches 1000 ms, and back now closes the ad.
        idleFor(100);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("closed"), events);
    }
}
