/*
 * Supplies the battery level broadcast from ServiceLocator on each invoke; the result is nullable,
 * and use is limited to API 16 and above.
 */
package com.instabug.apm.uitrace.di

import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class BatteryLevelChangeBroadcastProvider : Provider<BatteryLevelChangeBroadcast?> {
    override fun invoke(): BatteryLevelChangeBroadcast? {
        return ServiceLocator.getBatteryBroadcastReceiver()
    }
}
