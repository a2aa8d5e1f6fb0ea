/*
 * Supplies the power save mode broadcast from ServiceLocator on each invoke; the result may be
 * null, and no API level limit is declared.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast

internal class PowerSaveModeBroadcastProvider : Provider<PowerSaveModeBroadcast?> {
    override fun invoke(): PowerSaveModeBroadcast? {
        return ServiceLocator.getPowerSaveModeBroadcastReceiver()
    }
}
