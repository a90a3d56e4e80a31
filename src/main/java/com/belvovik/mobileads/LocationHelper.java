/*
 * Keeps a cached device location from the GPS and network providers. getLastLocation checks
 * permissions and registers for updates when no manager exists or a provider event asked for a new
 * request. If nothing has arrived yet, it falls back to the best provider's last known location.
 * The listener stores the first fix and re-registers with a 600000 ms minimum interval; after
 * that, newer fixes replace the cached one by age or accuracy. All state is static and shared by
 * every caller.
 */
package com.belvovik.mobileads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class LocationHelper {

    private static LocationManager locationManager;
    private static Location lastLocation;
    /**
     * Starts true so the first getLastLocation call registers; provider events set it again.
     */
    private static boolean locationRequested = true;
    /**
     * Held weakly, so the static field does not keep the context from being garbage-collected.
     */
    private static WeakReference<Context> contextRef;

    @SuppressLint("ResourceType")
    public static void requestLocationUpdates(final Context context) {
        final boolean hasCoarse = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean hasFine = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasCoarse || hasFine) {
            // removeUpdates drops every registration of this listener, so each call replaces the
            // previous ones instead of adding to them.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Registration runs on the main thread, so the callbacks use its looper. Permissions
            // are checked again inside because the runnable may run later.
            DeviceUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final boolean hasFine = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (hasFine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // With no fix yet, updates are asked for with no minimum interval (0).
                        // Once a fix exists, the minimum is 600000 ms, which is ten minutes.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, lastLocation == null ? 0 : 600000, 0, locationListener);
                    }
                    final boolean hasCoarse = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (hasCoarse && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, lastLocation == null ? 0 : 600000, 0, locationListener);
                    }
                }
            });
        }
    }

    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first fix triggers a new registration, so the slower 600000 ms interval takes
            // effect.
            if (lastLocation == null) {
                lastLocation = location;
                Context context = contextRef.get();
                if (context != null) {
                    requestLocationUpdates(context);
                }
            }
            // A stored fix older than 40000 ms is always replaced; a newer one only by a fix at least
            // as precise (an accuracy radius no larger).
            if ((System.currentTimeMillis() - lastLocation.getTime()) > 40000) {
                lastLocation = location;
            } else {
                // Example: a stored fix 50000 ms old is replaced whatever its accuracy. A fix
                // 20000 ms old with 15 m accuracy is replaced by a 10 m fix but not by a 30 m one.
                if (location.getAccuracy() <= lastLocation.getAccuracy()) {
                    lastLocation = location;
                }
            }
        }

        // Any provider change makes the next getLastLocation call register again.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            locationRequested = true;
        }

        @Override
        public void onProviderEnabled(String provider) {
            locationRequested = true;
        }

        @Override
        public void onProviderDisabled(String provider) {
            locationRequested = true;
        }
    };

    @SuppressLint("ResourceType")
    public static Location getLastLocation(final Context context) {
        final boolean hasCoarse = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean hasFine = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasCoarse || hasFine) {
            contextRef = new WeakReference<>(context);
            final boolean hasLocationManager = (locationManager != null);
            if (!hasLocationManager || locationRequested) {
                locationRequested = false;
                requestLocationUpdates(context);
            }
            if (lastLocation == null) {
                Criteria criteria = new Criteria();
                // false lets a disabled provider be chosen, since only its cached last-known value
                // is read here.
                boolean enabledOnly = false;

                String provider = locationManager.getBestProvider(criteria, enabledOnly);
                lastLocation = locationManager.getLastKnownLocation(provider);
            }
            // Can still be null when the chosen provider has no last-known fix.
            return lastLocation;
        }

        return null;
    }
}
