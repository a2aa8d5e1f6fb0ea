// Stand-in for the core SDK (com.instabug.library), which can't be had: a feature tells the core whether its data for
// sessions is ready to sync. Handed to the core with InstabugCore.registerFeatureSessionLazyDataProvider.
package com.instabug.library.sessionV3.providers

interface FeatureSessionLazyDataProvider {
    /** Maps each given core session id to whether this feature's data for it is ready. */
    fun isDataReady(sessionIds: List<String>): Map<String, Boolean>
}
