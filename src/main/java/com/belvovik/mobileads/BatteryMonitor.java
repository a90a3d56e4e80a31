/*
 * Takes one battery reading per register call. The receiver stores the charging state and level as
 * short text, then unregisters itself, so register must be called again to get a fresh value. The
 * state is static and shared by all callers.
 */
package com.belvovik.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryMonitor {

    /**
     * Stays empty until the first broadcast arrives.
     */
    private static String batteryState = "";
    private static boolean registered = false;

    /**
     * ACTION_BATTERY_CHANGED is sticky, so a reading is delivered right after registration.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            final int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // Example: status FULL at level 80 gives "ch,80"; a missing level extra gives "nch,-1"
            // or "ch,-1".
            batteryState = (isCharging ? "ch" : "nch") + "," + batteryLevel;

            if (context != null) {
                context.unregisterReceiver(receiver);
                registered = false;
            }
        }
    };

    public static void register(final Context context) {
        if (context == null)
            return;

        if (!registered) {
            // Set first: the sticky reading may arrive inside registerReceiver and clear it.
            registered = true;
            context.registerReceiver(
                    receiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );
        }
    }

    public static String getBatteryState() {
        return batteryState;
    }
}
