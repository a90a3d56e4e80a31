package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.InterstitialData;
import com.belvovik.stubs.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdLoadTaskTest {
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // a receiver BatteryMonitor registered with an earlier test's application is gone
        Field registered = BatteryMonitor.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.set(null, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadReachesServerWithDeviceParamsAndAnswerReachesListener() throws Exception {
        final AtomicReference<AdInfo> loaded = new AtomicReference<>();
        final AtomicReference<BelvovikError> failed = new AtomicReference<>();
        AdLoadTask task = new AdLoadTask(activity);
        task.listener = new AdLoadListener() {
            @Override
            public <T extends AdInfo> void onAdLoaded(T adInfo) {
                loaded.set(adInfo);
            }

            @Override
            public void onAdFailed(BelvovikError error) {
                failed.set(error);
            }
        };
        task.execute("1002");
        TestSupport.waitUntil(() -> loaded.get() != null || failed.get() != null);

        assertEquals(null, failed.get());
        assertSame(activity.getApplication(), ApiClient.getContext()); // not the activity, which it would outlive
        assertTrue(((InterstitialData) loaded.get()).markup.contains("Belvovik test interstitial"));
        AdServer.Request request = server.requests().get(0);
        assertEquals("1002", request.param("r"));
        assertTrue(request.param("udid").startsWith("sha:"));
        assertEquals("nch,50", request.param("sdk_btl"));
        assertEquals("0", request.param("dnt"));
        assertNotNull(new JSONObject(request.body).getJSONArray("sdk_apps"));
    }

    @Test
    public void locationParamKeepsTheMorePreciseOfTwoRecentFixes() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ApiClient.getInstance(activity);
        LocationHelper.getLastLocation(activity);
        shadowOf(manager).simulateLocation(fix(10, 5));
        shadowOf(manager).simulateLocation(fix(20, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10.0,10.0", ParamsBuilder.getParams("1002").get("sdk_geo"));
        shadowOf(manager).simulateLocation(fix(30, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30.0,30.0", ParamsBuilder.getParams("1002").get("sdk_geo"));
    }

    private static Location fix(double degrees, float accuracyMeters) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(degrees);
        location.setLongitude(degrees);
        location.setAccuracy(accuracyMeters);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
