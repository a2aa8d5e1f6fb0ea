/*
 * Receives battery level changes and power-save mode toggles.
 */
package com.instabug.apm.util.powermanagement;

public interface PowerManagementCallback {
    void onBatteryLevelChanged(int batteryLevel);

    void onPowerSaveModeChanged(boolean isPowerSaveModeOn);
}
