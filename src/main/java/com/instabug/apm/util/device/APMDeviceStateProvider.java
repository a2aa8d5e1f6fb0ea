package com.instabug.apm.util.device;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Reads device state that is attached to APM data.
 */
public interface APMDeviceStateProvider {

    /**
     * returns battery level
     */
    int getBatteryLevel(Context context);

    /**
     * returns actual refresh rate of the screen
     */

    int getRefreshRate(Context context);

    /**
     * returns true if the power save mode is enabled
     */
    @Nullable
    Boolean isPowerSaveModeEnabled(Context context);

    /**
     * returns screen orientation
     */
    String getScreenOrientation(Activity activity);

    /**
     * returns true if the current device is emulator
     */
    boolean isProbablyAnEmulator();
}
