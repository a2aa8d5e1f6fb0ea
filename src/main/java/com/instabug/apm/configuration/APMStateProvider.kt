package com.instabug.apm.configuration

/**
 * Tracks the count of sessions dropped because the session store limit was reached.
 */
interface APMStateProvider {
    val storeLimitDroppedSessionsCount: Int

    /**
     * Adds count to the stored dropped sessions total.
     */
    fun incrementStoreLimitDroppedSessionsCount(count: Int)

    fun clearState()

    /**
     * Resets the counter of dropped sessions that were dropped due to the session store limit.
     */
    fun resetStoreLimitDroppedSessionCount()
}
