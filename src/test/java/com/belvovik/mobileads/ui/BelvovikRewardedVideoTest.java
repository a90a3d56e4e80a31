/*
 * Robolectric tests for BelvovikRewardedVideo, driving the same BelvovikActivity flow with the
 * static helpers startShown, startVideo, play and idle from VideoInterstitialTest. Every listener
 * callback appends a string to events, and text renders a reward as "type amount imageUrl", so
 * each test compares the whole callback sequence at once. The media player reports an 8 s video,
 * so play(n) moves playback forward by n seconds of looper time. zone() writes zone 2001 from
 * stubs/ads/1005.xml with its extension fields swapped out, letting tests vary the pre-roll, the
 * post-roll and the reward.
 */
package com.belvovik.mobileads.ui;

import static com.belvovik.mobileads.ui.VideoInterstitialTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovik.mobileads.BelvovikReward;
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** BelvovikActivity is instrumented for its close rule's clock, as in VideoInterstitialTest. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvovik.mobileads.ui.BelvovikActivity")
public class BelvovikRewardedVideoTest {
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
        // Every media source reports an 8000 ms duration, so playback ends 8 s after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    @After
    public void tearDown() {
        // The loop test already destroys its activity, so teardown only destroys one that is still
        // alive, going through pause and stop first.
        if (shown != null && !shown.get().isDestroyed()) shown.pause().stop().destroy();
        // Every test here starts a server, so it is stopped without a null check.
        server.stop();
    }

    @Test
    public void rewardedZoneShowsPreRollPlaysRewardsOnceThenPostRoll() {
        server = TestSupport.startServer();
        // The expected reward text: type coins, amount 5, and the coin image under this server's
        // URL.
        String reward = "coins 5 " + server.url() + "/media/coin.png";
        // load has already waited for the loaded event, so showAd runs on a ready ad; the activity
        // it starts is picked up by startShown.
        load("1005").showAd(host);
        assertEquals("[loaded " + reward + "]", events.toString());
        shown = startShown(host);
        // The pre-roll label shows before any video; the wait then lets the reward image arrive
        // from the server.
        assertEquals("Watch the video to get 5 coins", label());
        TestSupport.waitUntil(() -> image().getDrawable() != null); // the coin

        // The start button on the pre-roll brings up the video view; startVideo then creates its
        // surface.
        shown.get().findViewById(R.id.videoStartButton).performClick();
        FullscreenVideoView video = startVideo(shown.get());
        play(5);
        // Back at 5 s into an 8 s video is expected to be ignored: the activity stays and the
        // close button remains hidden.
        shown.get().onBackPressed();
        assertFalse(shown.get().isFinishing());
        assertEquals(View.GONE, video.findViewById(R.id.closeButton).getVisibility());
        play(4); // over at 8 s; the controls time out 1.5 s later
        // At 9 s the video is over, yet no reward has been reported.
        assertEquals("[loaded " + reward + ", opened]", events.toString());
        play(6);
        // The reward callback is expected only after these further seconds, and exactly once.
        assertEquals("[loaded " + reward + ", opened, reward " + reward + "]", events.toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.redirectButton).getVisibility()); // only now for a reward

        // Closing the video leads to the post-roll instead of finishing the activity.
        video.findViewById(R.id.closeButton).performClick();
        idle();
        assertFalse(shown.get().isFinishing());
        assertEquals("You earned 5 coins", label());
        play(1); // a close within a second of the last one is ignored
        shown.get().findViewById(R.id.closeButton).performClick();
        idle();
        assertTrue(shown.get().isFinishing());
        assertEquals("[loaded " + reward + ", opened, reward " + reward + ", closed]", events.toString());
    }

    @Test
    public void withoutPreRollItPlaysAtOnceAndThePostRollShowsTheDefaults() throws Exception {
        // Pre-roll off, post-roll on, an empty currency and a zero reward.
        playToTheEndAndClose(zone("<PreRollMessageOn>0</PreRollMessageOn><PostRollMessageOn>1</PostRollMessageOn>"
                + "<VirtualCurrency></VirtualCurrency><RewardPerView>0</RewardPerView>"));
        assertFalse(shown.get().isFinishing());
        // The label has an empty gap where the amount and currency would be, and the image comes
        // from R.drawable.reward_default rather than a download.
        assertEquals("You earned  reward", label());
        assertEquals(R.drawable.reward_default, shadowOf(image().getDrawable()).getCreatedFromResId());
        play(1);
        shown.get().findViewById(R.id.closeButton).performClick();
        idle();
        assertTrue(shown.get().isFinishing());
        // The reward has a null type, amount 0 and no image URL.
        assertEquals("[loaded null 0 null, opened, reward null 0 null, closed]", events.toString());
    }

    @Test
    public void withNeitherMessageItPlaysAtOnceAndClosesAtOnce() throws Exception {
        // Neither message flag is in the extension; the test expects the video to play at once and
        // the close to finish the activity at once.
        playToTheEndAndClose(zone("<VirtualCurrency>gems</VirtualCurrency><RewardPerView>3</RewardPerView>"));
        assertTrue(shown.get().isFinishing());
        assertEquals("[loaded gems 3 null, opened, reward gems 3 null, closed]", events.toString());
    }

    @Test
    public void backJustAfterTheEndRewardsOnceBeforeClosedWithAndWithoutPostRoll() throws Exception {
        // Runs with the post-roll on, then off; events are cleared and a new server is started on
        // each pass, and both are torn down at its end, since tearDown only sees the last pass.
        for (String postRoll : new String[] { "1", "0" }) {
            events.clear();
            server = TestSupport.startServer(zone("<VirtualCurrency>gems</VirtualCurrency><RewardPerView>3</RewardPerView>"
                    + "<PreRollMessageOn>0</PreRollMessageOn><PostRollMessageOn>" + postRoll + "</PostRollMessageOn>").toFile());
            load("2001").showAd(host);
            shown = startShown(host);
            NativeVideoView player = startVideo(shown.get()).videoView;
            while (!player.completed) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the controls time out at 1.5 s
            shown.get().onBackPressed();
            play(2);
            // With no post-roll the first back finishes the activity; with one, the post-roll
            // stays up.
            assertEquals(postRoll.equals("0"), shown.get().isFinishing()); // else the post-roll shows
            shown.get().onBackPressed();
            idle();
            // In both cases exactly one reward comes before closed.
            assertEquals("[loaded gems 3 null, opened, reward gems 3 null, closed]", events.toString());
            shown.pause().stop().destroy();
            server.stop();
        }
    }

    @Test
    public void showBeforeLoadIsNotReadyAndAVastWithoutRewardLoadsWithNone() {
        server = TestSupport.startServer();
        // No listener is set, so this show must produce no event; the count of two below depends
        // on it.
        new BelvovikRewardedVideo().showAd(host); // no listener set: no callback
        // Zone 1003 carries no reward fields; showing before loading gives NOT_READY, then the
        // load reports a null reward.
        BelvovikRewardedVideo ad = create("1003");
        ad.showAd(host);
        ad.loadAd(host);
        TestSupport.waitUntil(() -> events.size() == 2);
        assertEquals("[failed NOT_READY, loaded null]", events.toString());
    }

    /** Serves zone 2001: the rewarded stub zone with these extension fields. */
    private Path zone(String extension) throws Exception {
        Path ads = folder.getRoot().toPath();
        // (?s) lets .* span lines, and being greedy it runs to the last </PostRollMessageOn>, so
        // the whole block from <VirtualCurrency> on is replaced.
        Files.writeString(ads.resolve("2001.xml"), Files.readString(Path.of("stubs/ads/1005.xml")).replaceAll(
                "(?s)<VirtualCurrency>.*</PostRollMessageOn>", extension));
        return ads;
    }

    private void playToTheEndAndClose(Path ads) {
        server = TestSupport.startServer(ads.toFile());
        load("2001").showAd(host);
        shown = startShown(host);
        FullscreenVideoView video = startVideo(shown.get());
        play(10);
        video.findViewById(R.id.closeButton).performClick();
        idle();
    }

    private ImageView image() {
        return shown.get().findViewById(R.id.videoRewardImage);
    }

    private String label() {
        return ((TextView) shown.get().findViewById(R.id.videoRewardLabel)).getText().toString();
    }

    private BelvovikRewardedVideo load(String zone) {
        BelvovikRewardedVideo ad = create(zone);
        ad.loadAd(host);
        // Waits for any event at all, so it relies on events being empty before each call, which
        // is why the loop test clears it first.
        TestSupport.waitUntil(() -> !events.isEmpty());
        return ad;
    }

    private BelvovikRewardedVideo create(String zone) {
        BelvovikRewardedVideo ad = new BelvovikRewardedVideo();
        ad.setZoneId(zone);
        ad.setAdListener(new BelvovikRewardedVideo.Listener() {
            public void onAdLoaded(BelvovikReward r) { events.add("loaded " + text(r)); }
            public void onAdFailedToLoad(BelvovikError e) { events.add("failed " + e); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdReward(BelvovikReward r) { events.add("reward " + text(r)); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdLeftApplication() { events.add("left"); }
        });
        return ad;
    }

    private static String text(BelvovikReward r) {
        // A null reward prints as "null", which is how the tests tell a missing reward from an
        // empty one.
        return r == null ? null : r.type + " " + r.amount + " " + r.imageUrl;
    }
}
