/*
 * Reads the device's advertising identifier and limit-ad-tracking flag through Google Play
 * services, turning any failure into a default value.
 */
package com.belvovik.mobileads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdvertisingIdHelper {

    public static boolean isLimitAdTrackingEnabled(final Context context) {
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

            return info.isLimitAdTrackingEnabled();
        }
        catch (final Exception e) {
            // Any failure, including a call made on the main thread, which this library rejects,
            // reports tracking as not limited.
            return false;
        }
    }

	public static String getAdvertisingId(final Context context) {
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

            return info.getId();
		}
        catch (final Exception e) {
			// Null means no identifier could be read.
			return null;
		}
	}
}
