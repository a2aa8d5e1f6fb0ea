// Stand-in for the core SDK (com.instabug.library), which can't be had: a feature's controller of the data it adds to
// V3 sessions. Handed to the core with InstabugCore.registerFeatureSessionDataController; the core
// asks it for the data of the sessions it sends, and has it drop them once sent.
package com.instabug.library.sessionV3.providers

import com.instabug.library.model.v3Session.IBGSessionData

interface FeatureSessionDataController {
    /** This feature's data for each of the given core session ids that has any. */
    fun collectSessionsData(sessionIds: List<String>): Map<String, IBGSessionData>

    /** Drops this feature's data for the given core session ids. */
    fun dropSessionsData(sessionIds: List<String>)
}
