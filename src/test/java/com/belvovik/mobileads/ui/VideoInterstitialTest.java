/*
 * Robolectric tests for video interstitials shown through BelvovikInterstitial and
 * BelvovikActivity, checking VAST trackers, controls, skip and companions, and load failures. The
 * flow is always the same: load waits for the first listener event, showAd asks the host to start
 * BelvovikActivity, startShown builds that activity from the recorded intent, startVideo creates
 * the player surface, and play advances the main looper a second at a time. Tracker requests are
 * read back from the AdServer by trackers(). The static helpers are shared with
 * BelvovikRewardedVideoTest, and the duration set here is 10 s.
 */
package com.belvovik.mobileads.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.FullscreenVideoView;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.TestSupport;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.stubs.AdServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;

/** BelvovikActivity is instrumented so that its close rule's System.currentTimeMillis() follows the looper clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvovik.mobileads.ui.BelvovikActivity")
public class VideoInterstitialTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private Activity host;
    private ActivityController<BelvovikActivity> shown;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // BatteryMonitor's registration ends
        // A 10 s duration puts the quartiles near 2.5, 5 and 7.5 s and the end at 10 s, which the
        // tracker time checks below rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        if (shown != null && !shown.get().isDestroyed()) shown.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void wrappedVastZonePlaysToTheEndSendingEachTrackerOnceThenCloses() {
        server = TestSupport.startServer();
        FullscreenVideoView video = show("1004");
        // 11 s runs one second past the end, so the complete trackers have been sent.
        play(11);
        // Each of these must arrive exactly once, the wrapper- names as well as the inline ones.
        String[] once = {"impression?n=1", "impression?n=2", "wrapper-impression", "start", "wrapper-start",
                "firstQuartile", "midpoint", "thirdQuartile", "complete", "wrapper-complete"};
        Map<String, List<AdServer.Request>> got = trackers(once);
        // The tracker name is the assertion message, so a failure shows which tracker was repeated
        // or missing.
        for (String t : once) assertEquals(t, 1, got.get(t).size());
        AdServer.Request start = got.get("start").get(0);
        // The start tracker's a parameter must be the played media URL, and cb must be digits
        // only.
        assertEquals(server.url() + "/media/high.mp4", start.param("a"));
        assertTrue(start.param("cb").matches("\\d+"));
        // The t values are playhead times: 0:00:02., 0:00:05. and 0:00:07. for the quartiles of 10
        // s, and exactly 0:00:10.000 at the end.
        assertTrue(got.get("firstQuartile").get(0).param("t").startsWith("0:00:02."));
        assertTrue(got.get("midpoint").get(0).param("t").startsWith("0:00:05."));
        assertTrue(got.get("thirdQuartile").get(0).param("t").startsWith("0:00:07."));
        assertEquals("0:00:10.000", got.get("complete").get(0).param("t"));
        video.videoView.playButton.performClick(); // the play button shown at the end plays it again
        assertTrue(video.videoView.isPlaying());

        video.findViewById(R.id.closeButton).performClick();
        idle();
        assertTrue(shown.get().isFinishing());
        assertEquals("[loaded, opened, closed]", events.toString());
    }

    @Test
    public void controlsWorkAndCloseWaitsForTheSkipOffset() {
        server = TestSupport.startServer();
        FullscreenVideoView video = show("1004");
        play(3);
        // At 3 s of a 10 s video the countdown reads 10 - 3 = 7.
        assertEquals("7", ((TextView) video.findViewById(R.id.textView)).getText().toString());
        // Mute, then unmute from the button.
        video.findViewById(R.id.muteButton).performClick();
        video.findViewById(R.id.muteButton).performClick();
        View redirect = video.findViewById(R.id.redirectButton);
        assertEquals(View.VISIBLE, redirect.getVisibility());
        redirect.performClick();
        // The redirect is expected to open the click URL in a new activity.
        assertEquals("http://example.com/video-click", shadowOf(shown.get()).getNextStartedActivity().getDataString());
        // unmute twice: at the start, then from the button
        Map<String, List<AdServer.Request>> got = trackers("mute", "unmute", "unmute", "click", "wrapper-click");
        assertTrue(got.get("mute").get(0).param("t").startsWith("0:00:03."));

        // Back at 3 s must not close the ad, and the close button is still hidden.
        shown.get().onBackPressed();
        idle();
        assertFalse(shown.get().isFinishing());
        assertEquals(View.GONE, video.findViewById(R.id.closeButton).getVisibility());
        // By 5 s the close button has appeared.
        play(2);
        assertEquals(View.VISIBLE, video.findViewById(R.id.closeButton).getVisibility());
        video.findViewById(R.id.closeButton).performClick();
        idle();
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        // "left" comes from the redirect click and is reported between opened and closed.
        assertEquals("[loaded, opened, left, closed]", events.toString());
        // Waits until a skip tracker request has come in after the close.
        trackers("skip");
    }

    @Test
    public void pausedBeforeThePlayerIsReadyItPlaysOnResume() {
        server = TestSupport.startServer();
        load("1004").showAd(host);
        shown = startShown(host);
        // Paused before the surface exists, so creating the surface must not start playback.
        shown.pause();
        FullscreenVideoView video = startVideo(shown.get());
        assertFalse(video.videoView.isPlaying());
        // Resuming is what starts playback.
        shown.resume();
        assertTrue(video.videoView.isPlaying());
    }

    @Test
    public void skipShowsTheCompanionWithReplay() throws Exception {
        Path ads = folder.getRoot().toPath();
        // Zone 2003 copies 1003 with every 00:00:05 turned into 30%, and appends a companion
        // creative whose creativeView tracker carries the [ASSETURI] and [CONTENTPLAYHEAD] macros.
        Files.writeString(ads.resolve("2003.xml"), Files.readString(Path.of("stubs/ads/1003.xml"))
                .replace("00:00:05", "30%").replace("</Creatives>", "<Creative><CompanionAds><Companion>"
                + "<StaticResource creativeType=\"image/png\">{{SERVER}}/media/main.png</StaticResource><TrackingEvents>"
                + "<Tracking event=\"creativeView\">{{SERVER}}/track/view?a=[ASSETURI]&amp;t=[CONTENTPLAYHEAD]</Tracking>"
                + "</TrackingEvents></Companion></CompanionAds></Creative></Creatives>"));
        server = TestSupport.startServer(ads.toFile());
        FullscreenVideoView video = show("2003");
        NativeVideoView view = video.videoView;
        play(3);
        assertEquals(View.GONE, video.findViewById(R.id.closeButton).getVisibility());
        // The skip button shows the companion, which sends its creativeView tracker.
        video.findViewById(R.id.skipButton).performClick();
        assertEquals(View.VISIBLE, view.companionView.getVisibility());
        AdServer.Request viewed = trackers("view").get("view").get(0);
        assertEquals(server.url() + "/media/main.png", viewed.param("a"));
        // The asset macro becomes the companion image URL, while the playhead macro comes out
        // empty.
        assertEquals("", viewed.param("t"));
        play(2);
        assertEquals(View.VISIBLE, video.findViewById(R.id.closeButton).getVisibility());

        // Replay hides the companion and plays the video again.
        view.replayButton.performClick();
        idle();
        assertTrue(view.isPlaying());
        assertEquals(View.GONE, view.companionView.getVisibility());
    }

    @Test
    public void vastWithoutInLineAdOrWithFailingOrLoopingRedirectFailsTheLoad() throws Exception {
        Path ads = folder.getRoot().toPath();
        // 2001 has no Ad at all, 2002 wraps a path the server answers with 404, and 2005 wraps
        // itself.
        Files.writeString(ads.resolve("2001.xml"), "<VAST version=\"2.0\"></VAST>");
        Files.writeString(ads.resolve("2002.xml"), "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper>"
                + "<VASTAdTagURI>{{SERVER}}/missing.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
        Files.writeString(ads.resolve("2005.xml"), "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper>"
                + "<VASTAdTagURI>{{SERVER}}/2005.xml</VASTAdTagURI></Wrapper></Ad></VAST>"); // loops back
        server = TestSupport.startServer(ads.toFile());
        // Each load must fail with REQUEST_FAILED and leave the ad not ready.
        assertFalse(load("2001").isReady());
        assertFalse(load("2002").isReady());
        assertFalse(load("2005").isReady());
        assertEquals("[failed REQUEST_FAILED, failed REQUEST_FAILED, failed REQUEST_FAILED]", events.toString());
        // With a timeout of 0, awaitRequest scans the recorded requests once and returns, so this
        // only confirms the wrapper target was already requested.
        assertNotNull(server.awaitRequest(r -> r.path.equals("/missing.xml"), 0));
    }

    @Test
    public void inLineWithOnlyACompanionFailsTheShow() throws Exception {
        Path ads = folder.getRoot().toPath();
        // (?s) with greedy .* replaces everything from the first <Linear to the last </Linear>
        // with a companion, leaving an inline ad with no video.
        Files.writeString(ads.resolve("2004.xml"), Files.readString(Path.of("stubs/ads/1003.xml"))
                .replaceAll("(?s)<Linear .*</Linear>", "<CompanionAds><Companion><StaticResource creativeType=\"image/png\">"
                        + "{{SERVER}}/media/main.png</StaticResource></Companion></CompanionAds>"));
        server = TestSupport.startServer(ads.toFile());
        load("2004").showAd(host);
        shown = startShown(host);
        // Loading still succeeds, but the show fails at once: the activity finishes, and a failed
        // REQUEST_FAILED follows loaded.
        assertTrue(shown.get().isFinishing());
        // Only the first two events are checked; later ones are left open.
        assertEquals("[loaded, failed REQUEST_FAILED]", events.subList(0, 2).toString());
    }

    private BelvovikInterstitial load(String zone) {
        // Counting from the current size lets one events list serve several loads in a row.
        int before = events.size();
        BelvovikInterstitial ad = new BelvovikInterstitial();
        ad.setZoneId(zone);
        ad.setAdListener(new BelvovikListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(BelvovikError e) { events.add("failed " + e); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdLeftApplication() { events.add("left"); }
        });
        ad.loadAd(host);
        TestSupport.waitUntil(() -> events.size() > before);
        return ad;
    }

    private FullscreenVideoView show(String zone) {
        load(zone).showAd(host);
        shown = startShown(host);
        return startVideo(shown.get());
    }

    /** Starts the BelvovikActivity that showAd asked for, its extras passed through a Parcel as on a device. */
    static ActivityController<BelvovikActivity> startShown(Activity host) {
        // The intent showAd passed to the host, as recorded by its shadow.
        Intent intent = shadowOf(host).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        // The intent goes through a Parcel so its extras must survive serialization;
        // setDataPosition(0) rewinds before reading it back.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<BelvovikActivity> shown =
                Robolectric.buildActivity(BelvovikActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        parcel.recycle();
        // Runs the main-looper work the new activity posted during setup.
        idle();
        return shown;
    }

    /** Creates the surface of the shown video view, which starts its player. */
    static FullscreenVideoView startVideo(Activity shown) {
        NativeVideoView view = shown.findViewById(R.id.nativeVid);
        // The SurfaceView is taken to be the first child of the native video view.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        // Calls surfaceCreated on a copy of the callback list, so a callback that adds or removes
        // callbacks does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        idle();
        // The video view's parent is the FullscreenVideoView holding the controls.
        return (FullscreenVideoView) view.getParent();
    }

    static void play(int seconds) {
        // One-second steps run the tasks due at each second, including ones posted during the
        // previous step, rather than one jump to the end.
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The /track/ requests by name (impressions with their n), once the awaited ones have come, each as often as named. */
    private Map<String, List<AdServer.Request>> trackers(String... awaited) {
        // Rebuilt from scratch on every poll, since requests() returns a fresh copy each time.
        Map<String, List<AdServer.Request>> got = new HashMap<>();
        TestSupport.waitUntil(() -> {
            got.clear();
            for (AdServer.Request r : server.requests()) {
                // The key is the path without /track/, plus ?n= for impressions:
                // /track/impression?n=2 gives "impression?n=2" and /track/start?a=x gives "start".
                String key = r.path.replace("/track/", "") + (r.path.equals("/track/impression") ? "?n=" + r.param("n") : "");
                got.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            // The wait ends once each awaited name has at least as many requests as it appears in
            // awaited, so naming "unmute" twice waits for two.
            return Arrays.stream(awaited).allMatch(k -> got.getOrDefault(k, List.of()).size()
                    >= Collections.frequency(Arrays.asList(awaited), k));
        });
        return got;
    }
}
