/*
 * Tells the core library that V3 session data readiness changed, passing the core's allFilter as
 * the filter argument.
 */
package com.instabug.apm.v3_session_data_readiness

import com.instabug.library.core.InstabugCore
import com.instabug.library.sessionV3.sync.allFilter

internal class APMV3SessionSyncNotifierImpl : APMV3SessionSyncNotifier {
    override fun invoke() {
        InstabugCore.notifyV3SessionDataReadiness(allFilter)
    }
}
