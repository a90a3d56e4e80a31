/*
 * Puts BelvovikBannerView in a real Activity layout and drives it against a stub server: loading
 * markup into its WebView, refreshing at the rate the answer names, pausing while hidden,
 * reporting clicks through the listener, and restoring from saved state. Each test serves its own
 * zones, records listener calls as strings, and waits in real time while requests run on
 * background threads; tearDown destroys every banner before the activity.
 */
package com.belvovik.mobileads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.TestSupport;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BelvovikBannerViewTest {
    // Robolectric leaves windows hidden (window visibility GONE) unless told otherwise; the banner
    // pauses in a hidden window, as on a device.
    private static final String WINDOWS_VISIBLE = "robolectric.areWindowsMarkedVisible";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private ActivityController<Activity> controller;
    private LinearLayout layout;
    /**
     * Kept for tearDown; their count also gives each new banner its id.
     */
    private final List<BelvovikBannerView> banners = new ArrayList<>();
    /**
     * Copy-on-write, so assertions can iterate it while callbacks may still append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Set before the activity is built, so it applies to that activity's window.
        System.setProperty(WINDOWS_VISIBLE, "true");
        controller = Robolectric.buildActivity(Activity.class).setup();
        layout = new LinearLayout(controller.get());
        layout.setOrientation(LinearLayout.VERTICAL);
        controller.get().setContentView(layout);
    }

    @After
    public void tearDown() {
        for (BelvovikBannerView banner : banners) {
            banner.destroy();
        }
        controller.pause().stop().destroy();
        // Cleared so later test classes get Robolectric's default.
        System.clearProperty(WINDOWS_VISIBLE);
        server.stop();
    }

    /** A banner as a publisher adds it: zone, listener, in the Activity's layout. */
    private BelvovikBannerView banner(String zone) {
        BelvovikBannerView banner = new BelvovikBannerView(controller.get());
        // Distinct ids, since saved state is keyed by view id.
        banner.setId(42 + banners.size());
        banner.setZoneId(zone);
        banner.setAdListener(new BelvovikListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(BelvovikError error) { events.add("failed " + error); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdLeftApplication() { events.add("left"); }
        });
        layout.addView(banner);
        banners.add(banner);
        return banner;
    }

    private void serveZones(String... nameAndContent) throws Exception {
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Files.write(new File(folder.getRoot(), nameAndContent[i]).toPath(),
                    nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Started after the files exist, and on this folder only, so shipped zones are not served.
        server = TestSupport.startServer(folder.getRoot());
    }

    private static String shownMarkup(BelvovikBannerView banner) {
        // The ad's WebView is the banner's first child; the markup is the last data passed to
        // loadDataWithBaseURL.
        return shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void bannerShowsServerMarkupAndReloadsAtServerRate() throws Exception {
        // refresh-1 asks for a reload every second.
        serveZones("7.refresh-1.html", "<p>banner seven</p>");
        BelvovikBannerView banner = banner("7");
        banner.loadAd();
        TestSupport.waitUntil(() -> events.contains("loaded"));

        WebView web = (WebView) banner.getChildAt(0);
        assertTrue(shownMarkup(banner).contains("<p>banner seven</p>"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertEquals(banner.getResources().getDimensionPixelSize(R.dimen.banner_height),
                web.getLayoutParams().height);
        // A second request for zone 7, sent in param r, shows the reload ran.
        TestSupport.waitUntil(() -> server.requests().size() >= 2);
        assertEquals("7", server.requests().get(1).param("r"));
    }

    @Test
    public void emptyMarkupFailsWithNoAdAndInvalidZoneRequestsNothing() throws Exception {
        serveZones("8.refresh-30.html", "");
        // abc is not digits only, so it makes no request and no listener call; the single NO_AD
        // event comes from zone 8's empty markup.
        banner("abc").loadAd();
        banner("8").loadAd();
        TestSupport.waitUntil(() -> !events.isEmpty());
        // Extra real time for any late event or request to show up before the exact-list checks.
        TestSupport.idleRealTime(300);

        assertEquals(Collections.singletonList("failed " + BelvovikError.NO_AD), events);
        assertEquals(1, server.requests().size());
        assertEquals("8", server.requests().get(0).param("r"));
    }

    @Test
    public void refreshPausesWhileHiddenAndRateZeroTurnsItOff() throws Exception {
        // Zone 7 reloads every second; zone 9's rate 0 turns reloading off.
        serveZones("7.refresh-1.html", "<p>fast</p>", "9.refresh-0.html", "<p>still</p>");
        BelvovikBannerView fast = banner("7");
        banner("9").loadAd();
        fast.loadAd();
        TestSupport.waitUntil(() -> requests("7") >= 2);

        fast.setVisibility(View.GONE);
        // Lets a request already in flight finish before the count is taken.
        TestSupport.idleRealTime(500);
        int whileHidden = requests("7");
        // Two hidden seconds would allow two reloads at rate 1, yet the count stays put.
        TestSupport.idleRealTime(2000);
        assertEquals(whileHidden, requests("7"));
        assertEquals(1, requests("9"));

        fast.setVisibility(View.VISIBLE);
        // Visible again, the refresh resumes, while zone 9 stays at its first request.
        TestSupport.waitUntil(() -> requests("7") > whileHidden);
        assertEquals(1, requests("9"));
        assertFalse(events.toString(), events.toString().contains("failed"));
    }

    private int requests(String zone) {
        int count = 0;
        for (AdServer.Request request : server.requests()) {
            count += zone.equals(request.param("r")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void openedLinkReportsOpenedThenLeftApplicationOnlyWhenAnActivityTookIt() throws Exception {
        server = TestSupport.startServer();
        BelvovikBannerView banner = banner("1001");
        banner.loadAd();
        TestSupport.waitUntil(() -> events.contains("loaded"));
        WebView web = (WebView) banner.getChildAt(0);

        // True means the banner took the link itself rather than letting the WebView navigate; it
        // starts an ACTION_VIEW intent from the activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/banner-click"));
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.com/banner-click"), opened.getData());
        assertEquals(Arrays.asList("loaded", "opened", "left"), events);

        // mraid.open(url) with no app to take the link; mraid.close() is not the banner's to take.
        shadowOf(controller.get().getApplication()).checkActivities(true);
        Object mraid = shadowOf(web).getJavascriptInterface("belvovikMraid");
        callFromPage(mraid, "open", "http://example.com/mraid");
        callFromPage(mraid, "close");
        // Runs the main looper so any work the calls posted there happens before the check.
        TestSupport.idleRealTime(100);
        // open still reports opened, but not left since nothing took the link; close adds no
        // event.
        assertEquals(Arrays.asList("loaded", "opened", "left", "opened"), events);
    }

    /** A call of the page's script to the view's JavaScript interface. */
    private static void callFromPage(Object jsInterface, String name, Object... args) throws Exception {
        // Calls each public method with that name, as the page would by name.
        for (Method method : jsInterface.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Opens access in case the interface's class is not public.
                method.setAccessible(true);
                method.invoke(jsInterface, args);
            }
        }
    }

    @Test
    public void restoredStateShowsTheSameBannerWithoutARequest() throws Exception {
        server = TestSupport.startServer();
        BelvovikBannerView banner = banner("1001");
        banner.loadAd();
        Parcelable beforeAd = savedThroughParcel(banner);
        TestSupport.waitUntil(() -> events.contains("loaded"));
        Parcelable withAd = savedThroughParcel(banner);

        // saved while the first ad was on its way (e.g. the screen turned): nothing to restore
        BelvovikBannerView early = banner("1001");
        restore(early, beforeAd);
        BelvovikBannerView restored = banner("1001");
        // The new banners have other ids; restore keys the state by the target's id, so that does
        // not matter.
        restore(restored, withAd);
        // Real time for any request a restored banner might send.
        TestSupport.idleRealTime(300);

        assertEquals(0, early.getChildCount());
        assertTrue(shownMarkup(restored).contains("Belvovik test banner"));
        // Only the first banner's load reached the server.
        assertEquals(1, server.requests().size());
    }

    /** The view's saved state as it comes back after the process was gone. */
    private static Parcelable savedThroughParcel(View view) {
        SparseArray<Parcelable> state = new SparseArray<>();
        view.saveHierarchyState(state);
        Parcel parcel = Parcel.obtain();
        // Only this view's entry travels through the parcel, so its state object must be
        // Parcelable on its own.
        parcel.writeParcelable(state.get(view.getId()), 0);
        parcel.setDataPosition(0);
        Parcelable parceled = parcel.readParcelable(BelvovikBannerViewTest.class.getClassLoader());
        parcel.recycle();
        return parceled;
    }

    private static void restore(View view, Parcelable saved) {
        SparseArray<Parcelable> state = new SparseArray<>();
        state.put(view.getId(), saved);
        view.restoreHierarchyState(state);
    }
}
