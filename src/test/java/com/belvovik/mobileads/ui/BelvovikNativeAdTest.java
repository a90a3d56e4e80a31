/*
 * Robolectric tests for BelvovikNativeAd loading, impression tracking and click handling against a
 * local AdServer, plus direct checks of NativeAdPrivateData.fromJson. The load helper sets a zone
 * and a listener, starts loadAd, then blocks until the listener has added one more entry to the
 * shared results list, so results holds loaded data and errors in the order the loads ran.
 * Impressions are counted from the requests the server recorded on /track/native-impression. Each
 * test that needs HTTP starts its own server, and tearDown stops it.
 */
package com.belvovik.mobileads.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.LinearLayout;

import com.belvovik.mobileads.DeviceUtils;
import com.belvovik.mobileads.TestSupport;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.NativeAdData;
import com.belvovik.mobileads.models.NativeAdPrivateData;
import com.belvovik.stubs.AdServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BelvovikNativeAdTest {
    /**
     * One-ad JSON array with a %s slot inside "images", so String.format supplies the image
     * objects; with an empty string the images array is empty.
     */
    private static final String AD = "[{\"button\":\"Get\",\"click_url\":\"http://example.com/c\",\"description\":\"d\","
            + "\"impression_urls\":[],\"name\":\"N\",\"rating\":3,\"rating_pc\":7,\"show_rating\":0,\"images\":[%s]}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private Activity activity;
    /**
     * Filled only by listeners set in load(), so an ad created without a listener can never add an
     * entry here.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)); // as on a device, so BatteryMonitor gets its reading
    }

    @After
    public void tearDown() {
        // The fromJson test never starts a server, so server stays null there.
        if (server != null) {
            server.stop();
        }
    }

    private BelvovikNativeAd load(String zone) {
        BelvovikNativeAd ad = new BelvovikNativeAd(activity);
        ad.setZoneId(zone);
        ad.setListener(new BelvovikNativeAd.Listener() {
            @Override
            public void onAdLoaded(NativeAdData data) {
                results.add(data);
            }

            @Override
            public void onAdFailedToLoad(BelvovikError error) {
                results.add(error);
            }
        });
        // Counting from the current size lets several loads share one list: each call waits only
        // for its own result, not for the list to be non-empty.
        int before = results.size();
        ad.loadAd();
        TestSupport.waitUntil(() -> results.size() > before);
        return ad;
    }

    private View addView(LinearLayout root, int visibility) {
        View view = new View(activity);
        // A 300 dp square converted to pixels gives the view a real on-screen size; visibility is
        // set after addView so the caller's value is the one in force.
        int size = (int) DeviceUtils.dpToPx(300, activity);
        root.addView(view, new LinearLayout.LayoutParams(size, size));
        view.setVisibility(visibility);
        return view;
    }

    /**
     * A null n counts every native impression; otherwise only those whose n parameter matches,
     * e.g. requests with n=1 and n=2 give 2 for null and 1 for "1".
     */
    private long impressions(String n) {
        return server.requests().stream().filter(r -> r.path.equals("/track/native-impression")
                && (n == null || n.equals(r.param("n")))).count();
    }

    @Test
    public void loadsNativeZoneSendsImpressionsOnceWhenShownAndOpensClick() throws Exception {
        server = TestSupport.startServer();
        BelvovikNativeAd ad = load("1006");
        NativeAdData data = (NativeAdData) results.get(0);
        assertEquals("Belvovik Native", data.title);
        // A delta of 0 makes the rating an exact match.
        assertEquals(4.5, data.rating, 0);
        assertEquals("A test native ad", data.description);
        assertEquals(server.url() + "/media/icon.png", data.icon);
        assertArrayEquals(new String[]{server.url() + "/media/main.png"}, data.images);
        assertEquals("Install", data.buttonLabel);
        assertEquals("http://example.com/native-click", data.clickUrl);
        assertEquals(data.title, ad.getLastLoadedAd().title);

        LinearLayout root = new LinearLayout(activity);
        View view = addView(root, View.VISIBLE);
        activity.setContentView(root);
        ad.bindView(view);
        // The test expects two impression requests, one with n=1 and one with n=2, once the bound
        // view is visible in the activity.
        TestSupport.waitUntil(() -> impressions(null) == 2);
        ad.bindView(view); // binding the same ad again sends nothing more
        // Idling 2.5 s of real time gives a repeated impression from the second bind time to
        // arrive before the per-n counts are checked.
        TestSupport.idleRealTime(2500);
        assertEquals(1, impressions("1"));
        assertEquals(1, impressions("2"));

        // The click is expected to start an ACTION_VIEW intent for the click URL, read back from
        // the shadow's recorded started activities.
        ad.click();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/native-click", intent.getDataString());
        ad.destroy();
    }

    @Test
    public void fromJsonTakesFirstIconAndRejectsMissingKeyOrEmptyImage() throws Exception {
        // Images b (is_icon 0), a (1), c (1) and d (2): the expected result takes a as the icon,
        // drops c as a later icon, and keeps b and d, in order, as images.
        NativeAdData data = NativeAdPrivateData.fromJson(String.format(AD, "{\"file\":\"b\",\"is_icon\":0},"
                + "{\"file\":\"a\",\"is_icon\":1},{\"file\":\"c\",\"is_icon\":1},{\"file\":\"d\",\"is_icon\":2}"))
                .toNativeAdData();
        assertEquals("a", data.icon);
        assertArrayEquals(new String[]{"b", "d"}, data.images);
        // With no image marked is_icon 1, the icon is null rather than a failure.
        assertNull(NativeAdPrivateData.fromJson(String.format(AD, "{\"file\":\"b\",\"is_icon\":0}"))
                .toNativeAdData().icon);
        // Three malformed ads: the name key removed, an image with an empty file, and an image
        // without is_icon; each must throw JSONException, and fail(bad) reports the JSON that was
        // accepted.
        for (String bad : new String[]{String.format(AD, "").replace("\"name\":\"N\",", ""),
                String.format(AD, "{\"file\":\"\",\"is_icon\":0}"), String.format(AD, "{\"file\":\"b\"}")}) {
            try {
                NativeAdPrivateData.fromJson(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void invalidZoneRequestsNothingAndNonNativeAnswersFail() throws Exception {
        // Zone 31 answers JSON whose only image has an empty file, zone 32 answers HTML, and zone
        // 33 has no file, so the server answers 204.
        Files.write(new File(folder.getRoot(), "31.json").toPath(), String.format(AD, "{\"file\":\"\",\"is_icon\":0}").getBytes());
        Files.write(new File(folder.getRoot(), "32.html").toPath(), "<p>interstitial</p>".getBytes());
        server = TestSupport.startServer(folder.getRoot());
        BelvovikNativeAd invalid = new BelvovikNativeAd(activity);
        // A valid id followed by an invalid one: the assertion below expects the invalid id to
        // clear the zone, not leave 31 in place.
        invalid.setZoneId("31");
        invalid.setZoneId("3a");
        assertNull(invalid.getZoneId());
        // No listener is set, so this ad adds nothing to results and indexes 0 to 2 belong to
        // zones 31, 32 and 33.
        invalid.loadAd();

        load("31");
        load("32");
        load("33");
        // Unparseable JSON and an HTML answer both give REQUEST_FAILED, while the empty 204 answer
        // gives NO_AD.
        assertEquals(BelvovikError.REQUEST_FAILED, results.get(0));
        assertEquals(BelvovikError.REQUEST_FAILED, results.get(1));
        assertEquals(BelvovikError.NO_AD, results.get(2));
        assertEquals(3, server.requests().size()); // none for the invalid zone (tasks run in order)
    }

    @Test
    public void hiddenOrDestroyedAdSendsNothingUntilShown() throws Exception {
        server = TestSupport.startServer();
        // Two ads from the same zone, so any impression request could come from either.
        BelvovikNativeAd hiddenAd = load("1006");
        BelvovikNativeAd destroyedAd = load("1006");
        LinearLayout root = new LinearLayout(activity);
        // Vertical orientation stacks the two 300 dp views one above the other.
        root.setOrientation(LinearLayout.VERTICAL);
        View hidden = addView(root, View.INVISIBLE);
        View shown = addView(root, View.VISIBLE);
        activity.setContentView(root);
        hiddenAd.bindView(hidden);
        destroyedAd.bindView(shown);
        // Destroyed right after binding to a visible view, so it must never report an impression.
        destroyedAd.destroy();
        TestSupport.idleRealTime(2500);
        assertEquals(0, impressions(null));

        // Only hiddenAd can report now, so the two expected impressions are its pair.
        hidden.setVisibility(View.VISIBLE);
        TestSupport.waitUntil(() -> impressions(null) == 2);
        hiddenAd.destroy();
    }

    @Test
    public void bindingAgainStopsPollingTheViewBoundBefore() throws Exception {
        server = TestSupport.startServer();
        BelvovikNativeAd ad = load("1006");
        AtomicInteger polls = new AtomicInteger();
        // isShown always answers false, so the ad never sees this view as shown and keeps polling
        // it, and every poll is counted.
        View before = new View(activity) {
            @Override
            public boolean isShown() {
                polls.incrementAndGet();
                return false;
            }
        };
        ad.bindView(before);
        TestSupport.waitUntil(() -> polls.get() > 0);
        ad.bindView(new View(activity));
        // Snapshot taken right after rebinding; any later growth comes from polls of the old view.
        int polled = polls.get();
        TestSupport.idleRealTime(2500);
        assertTrue(polls.get() <= polled + 1); // at most the tick under way
        ad.destroy();
    }
}
