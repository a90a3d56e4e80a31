/*
 * Checks BelvovikConversion against the stub server: a reported conversion arrives as query
 * parameters with its campaign, type and extras, bad input throws before any request, and a
 * failing answer is logged. Results are read from the SDK's log lines under [Mobile_SDK] and from
 * the server's recorded requests.
 */
package com.belvovik.mobileads.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.belvovik.mobileads.ApiClient;
import com.belvovik.mobileads.TestSupport;
import com.belvovik.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class BelvovikConversionTest {
    private AdServer server;
    private BelvovikConversion conversion;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)); // as on a device, so BatteryMonitor gets its reading
        conversion = new BelvovikConversion(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String awaitLog() {
        // The report completes in the background, so the wait idles the main looper until the
        // first SDK log line appears.
        TestSupport.waitUntil(() -> !ShadowLog.getLogsForTag("[Mobile_SDK]").isEmpty());
        return ShadowLog.getLogsForTag("[Mobile_SDK]").get(0).msg;
    }

    @Test
    public void conversionReachesServerWithCampaignTypeAndExtras() {
        HashMap<String, String> params = new HashMap<>();
        params.put("order", "A-17");
        params.put("value", "9.99");
        conversion.reportConversion(77, "install", params);

        assertEquals("Conversion tracked", awaitLog());
        AdServer.Request request = server.requests().get(0);
        // Campaign, type and each extra become separate query parameters.
        assertEquals("77", request.param("campaign"));
        assertEquals("install", request.param("type"));
        assertEquals("A-17", request.param("order"));
        assertEquals("9.99", request.param("value"));
    }

    @Test
    public void invalidCampaignOrTypeIsRefused() {
        // Each case must throw IllegalArgumentException; fail throws an AssertionError, which the
        // catch does not take, so a case that goes through fails the test.
        Object[][] cases = {{0, "install"}, {-3, "install"}, {77, ""}, {77, null}};
        for (Object[] c : cases) {
            try {
                conversion.reportConversion((Integer) c[0], (String) c[1], null);
                fail(Arrays.toString(c));
            } catch (IllegalArgumentException expected) {
                // Only the campaign cases have a known message; the type cases check just the
                // exception type.
                if ((Integer) c[0] <= 0) {
                    assertEquals("Invalid campaign ID.", expected.getMessage());
                }
            }
        }
    }

    @Test
    public void failingAnswerIsLoggedAndNullParamsSendNoExtras() {
        // The stub answers conversions only at "/"; any other path gets 404.
        System.setProperty(ApiClient.SERVER_PROPERTY, server.url() + "/missing");
        conversion.reportConversion(78, "signup", null);

        assertEquals("Conversion tracking failed: bad response", awaitLog());
        AdServer.Request request = server.requests().get(0);
        Set<String> keys = new TreeSet<>();
        // Keeps only the names; sorted sets compare them regardless of order.
        for (String pair : request.query.split("&")) {
            keys.add(pair.substring(0, pair.indexOf('=')));
        }
        // Only the standard device and app parameters plus campaign and type: null extras add no
        // keys.
        assertEquals(new TreeSet<>(Arrays.asList("campaign", "type", "udid", "sdk", "did", "dn", "o", "sc", "sdk_bn",
                "ct", "sdk_mpl", "mplv", "dnt", "sdk_tz", "mnc", "mcc", "cn", "iso", "sdk_loc", "sdk_appv", "sdk_btl",
                "sdk_ss", "sdk_appn", "sdk_geo")), keys);
        assertEquals("78", request.param("campaign"));
        assertEquals("signup", request.param("type"));
    }
}
