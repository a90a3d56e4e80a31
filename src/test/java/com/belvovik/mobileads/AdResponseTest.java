/*
 * Checks how the shared ad request turns stub-server answers into results: AdResponse.fromResponse
 * gives a banner, interstitial, video or native model, or a null model whose exception
 * BaseAdView.getBelvovikErrorFrom names. setUp fills a per-test folder, starts the server on it,
 * which also points the SDK there, then builds the activity and client the requests need. Further
 * tests cover AdLoadTask on a refused connection, the zone id rule and the installed-apps list.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.BannerData;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.InterstitialData;
import com.belvovik.mobileads.models.NativeAdPrivateData;
import com.belvovik.mobileads.models.VideoData;
import com.belvovik.stubs.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** The rules of the shared ad-request path: answers to models or errors, zone ids, installed apps. */
@RunWith(RobolectricTestRunner.class)
public class AdResponseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Shipped stubs share one folder with the files written below; each name starts with the
        // zone it answers, and 1001's refresh-30 comes back as the banner's refresh rate.
        for (String name : new String[]{"1001.refresh-30.html", "1002.html", "1003.xml", "1006.json"}) {
            Files.copy(new File("stubs/ads", name).toPath(), new File(folder.getRoot(), name).toPath());
        }
        write("7.status-404.txt", "gone");
        write("8.status-500.txt", "boom");
        // An empty body for zone 9 and a body with no ad markup for zone 10, expected below as
        // NO_AD and INVALID_ZONE.
        write("9.html", "");
        write("10.html", "// legacy\n");
        server = TestSupport.startServer(folder.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)); // as on a device, so BatteryMonitor gets its reading
        // Sets up the client with this activity before load() calls the static ApiClient.get.
        ApiClient.getInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Calls ApiClient.get on the test thread, so the result is ready without a wait; the server
     * records each call.
     */
    private static AdResponse<AdInfo> load(String zone) throws Exception {
        return AdResponse.fromResponse(ApiClient.get(zone));
    }

    @Test
    public void eachKindOfAdAnswerBecomesItsModel() throws Exception {
        BannerData banner = (BannerData) load("1001").data;
        assertEquals(30, banner.refreshRate);
        assertTrue(banner.markup.contains("Belvovik test banner"));
        assertTrue(load("1002").data instanceof InterstitialData);
        assertEquals(1, ((VideoData) load("1003").data).inLineAds.length);
        assertEquals("Belvovik Native", ((NativeAdPrivateData) load("1006").data).title);
    }

    @Test
    public void eachFailingAnswerBecomesItsError() throws Exception {
        // Zone 5 has no file at all; each case's zone also serves as the assertion message, so a
        // failure names its case.
        String[][] cases = {{"5", "NO_AD"}, {"9", "NO_AD"}, {"7", "INVALID_ZONE"}, {"10", "INVALID_ZONE"},
                {"8", "REQUEST_FAILED"}};
        for (String[] c : cases) {
            AdResponse<AdInfo> response = load(c[0]);
            assertNull(c[0], response.data);
            assertEquals(c[0], c[1], BaseAdView.getBelvovikErrorFrom(response.error.exception).name());
        }
    }

    @Test
    public void refusedConnectionIsANetworkFailure() {
        // With the server stopped the connection is refused, which the task must report as
        // NETWORK_FAILURE.
        server.stop();
        final AtomicReference<BelvovikError> failed = new AtomicReference<>();
        AdLoadTask task = new AdLoadTask(activity);
        task.listener = new AdLoadListener() {
            @Override
            public <T extends AdInfo> void onAdLoaded(T adInfo) {
            }

            @Override
            public void onAdFailed(BelvovikError error) {
                failed.set(error);
            }
        };
        task.execute("1002");
        // Runs the main looper until the listener has set a value, failing after ten seconds.
        TestSupport.waitUntil(() -> failed.get() != null);
        assertEquals(BelvovikError.NETWORK_FAILURE, failed.get());
    }

    @Test
    public void zoneIdIsDigitsOnly() {
        assertTrue(Belvovik.isValidZoneId("1002"));
        // A null, an empty string, a letter, a sign, a leading space and a decimal point each
        // break the rule.
        for (String bad : new String[]{null, "", "12a", "-5", " 12", "1.5"}) {
            assertFalse(bad, Belvovik.isValidZoneId(bad));
        }
    }

    @Test
    public void installedAppsAreSentOnceThenEmptyWithinSevenDays() throws Exception {
        Field last = ParamsBuilder.class.getDeclaredField("lastInstalledAppsCheck");
        last.setAccessible(true);
        // The static field caches the time of the last apps check; -1 clears that cache, and with
        // no time stored in the settings yet, the first request sends the list.
        last.setLong(null, -1L);
        assertTrue(apps().length() > 0);
        assertEquals(0, apps().length());
        last.setLong(null, -1L); // a new process reads the time of the last check from the settings
        assertEquals(0, apps().length());
        // Eight days back lies past the seven-day window, so the list goes out again.
        last.setLong(null, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        assertTrue(apps().length() > 0);
    }

    private JSONArray apps() throws Exception {
        load("1002");
        // The body is JSON; the last recorded request is the one load just made.
        return new JSONObject(server.requests().get(server.requests().size() - 1).body).getJSONArray("sdk_apps");
    }
}
