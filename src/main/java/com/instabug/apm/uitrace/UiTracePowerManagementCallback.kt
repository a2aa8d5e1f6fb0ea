package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.util.powermanagement.PowerManagementCallback

/**
 * Responsible for listening for power state changes and recording the
 * battery level for UI traces.
 *
 * @param model The model for the UI trace.
 */
internal class UiTracePowerManagementCallback(
    private val model: UiTraceCacheModel
) : PowerManagementCallback {

    /**
     * Called when the battery level changes.
     *
     * @param batteryLevel The new battery level.
     */
    override fun onBatteryLevelChanged(batteryLevel: Int) {
        // Keeps the lowest level seen; -1 means no level recorded yet
        model.batteryLevel =
            if (model.batteryLevel != -1) minOf(batteryLevel, model.batteryLevel) else batteryLevel
    }

    /**
     * Called when the power save mode changes.
     *
     * @param isPowerSaveModeEnabled Specified if the power save mode is now enabled or disabled.
     */
    override fun onPowerSaveModeChanged(isPowerSaveModeEnabled: Boolean) {
        // Power save is only ever set to true here, so once any change enables it during the
        // trace, the flag stays on for the rest of that trace.
        if (isPowerSaveModeEnabled) {
            model.powerSaveMode = true
        }
    }
}
