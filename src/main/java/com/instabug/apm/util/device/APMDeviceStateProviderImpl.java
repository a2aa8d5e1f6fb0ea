/*
 * Reads device state for APM. Battery level and the emulator check delegate to library helpers.
 * Refresh rate, power-save mode and orientation come from Android system services and the
 * activity's configuration. No state is held between calls.
 */
package com.instabug.apm.util.device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.instabug.library.internal.device.InstabugDeviceProperties;
import com.instabug.library.util.DeviceStateProvider;

public class APMDeviceStateProviderImpl implements APMDeviceStateProvider {

    @Override
    public int getBatteryLevel(Context context) {
        return DeviceStateProvider.getBatteryLevel(context);
    }

    @Override
    public int getRefreshRate(Context context) {
        Display display;
        // API 17 and above get the default display from DisplayManager; older versions fall back
        // to WindowManager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }

        // The float refresh rate is truncated, e.g. 59.94 becomes 59; with no display, 60 is
        // returned.
        if (display != null) return (int) display.getRefreshRate();
        return 60;
    }

    @Nullable
    @Override
    public Boolean isPowerSaveModeEnabled(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Power-save mode needs API 21; below it the result is null rather than false, and a
        // missing PowerManager gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return pm != null && pm.isPowerSaveMode();
        } else {
            return null;
        }
    }

    @Override
    public String getScreenOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        // Only landscape is named; any other orientation value, including undefined, maps to
        // "portrait".
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

    @Override
    public boolean isProbablyAnEmulator() {
        return InstabugDeviceProperties.isProbablyAnEmulator();
    }

}
