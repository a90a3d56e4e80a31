package com.belvovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.belvovik.mobileads.ApiClient;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.ui.BelvovikActivity;
import com.belvovik.mobileads.ui.NativeVideoView;
import com.belvovik.stubs.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the example host app under Robolectric against the stub ad server (see README): loads and
 * shows every ad, playing the device's part (the user's taps, the video surface, the clock).
 */
@RunWith(RobolectricTestRunner.class)
// BelvovikActivity's close timing reads Robolectric's clock
@Config(instrumentedPackages = "com.belvovik.mobileads.ui.BelvovikActivity")
public class ExampleHost {

    @Test
    public void run() {
        // Robolectric marks windows hidden unless told otherwise; the banner refreshes while shown
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        AdServer server = new AdServer(new File("stubs/ads")).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, server.url());
        // every media file plays for 8 seconds on Robolectric's MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(8000, 0));

        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        final ExampleActivity app = host.get();
        app.loadAds();
        waitUntil(() -> app.banner.hasAdReady() && app.interstitial.isReady() && app.rewardedVideo.isReady()
                && app.nativeAd.getLastLoadedAd() != null);

        ExampleActivity.print("showing the interstitial");
        app.interstitial.showAd(app);
        ActivityController<BelvovikActivity> shown = startNext(app);
        idle(Duration.ofSeconds(1));
        shown.get().findViewById(R.id.closeButton).performClick();
        shown.destroy();
        idle(Duration.ZERO);

        ExampleActivity.print("showing the rewarded video");
        app.rewardedVideo.showAd(app);
        shown = startNext(app);
        printLabel(shown, "pre-roll");
        shown.get().findViewById(R.id.videoStartButton).performClick();
        NativeVideoView video = shown.get().findViewById(R.id.nativeVid);
        SurfaceView surface = (SurfaceView) video.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.surfaceHolder);
        }
        for (int second = 0; second < 11; second++) {
            idle(Duration.ofSeconds(1));
        }
        shown.get().findViewById(R.id.closeButton).performClick();
        printLabel(shown, "post-roll");
        idle(Duration.ofSeconds(1));
        shown.get().findViewById(R.id.closeButton).performClick();
        shown.destroy();
        idle(Duration.ZERO);

        ExampleActivity.print("clicking the native ad");
        waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.contains("native-impression")));
        app.nativeAd.click();
        Intent opened = shadowOf(app).getNextStartedActivity();
        ExampleActivity.print("native click opened " + opened.getAction() + " " + opened.getData());

        ExampleActivity.print("reporting a conversion");
        app.reportConversion();
        waitUntil(() -> server.requests().stream().anyMatch(r -> r.param("campaign") != null));

        host.pause().stop().destroy();
        server.stop();
    }

    private static ActivityController<BelvovikActivity> startNext(ExampleActivity app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(BelvovikActivity.class, intent).setup();
    }

    private static void printLabel(ActivityController<BelvovikActivity> shown, String name) {
        TextView label = shown.get().findViewById(R.id.videoRewardLabel);
        ExampleActivity.print(name + " message: " + label.getText());
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
