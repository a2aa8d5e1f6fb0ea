// Stand-in for the core SDK (com.instabug.library), which can't be had: device state read from Android.
package com.instabug.library.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

public final class DeviceStateProvider {
    private DeviceStateProvider() {
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** Battery percentage 0..100 from the sticky ACTION_BATTERY_CHANGED broadcast, or -1 if unknown. */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return -1;
        return Math.round(level * 100f / scale);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
