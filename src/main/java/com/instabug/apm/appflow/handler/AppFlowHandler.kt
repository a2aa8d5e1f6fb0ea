package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlowCacheModel

/**
 * Handles tracking app flows and operations
 */
internal interface AppFlowHandler {

    /**
     * Stores new App Flow to the storage
     * @param name The tracked app flow's name
     * @param timeStampMicro When the app flow was begun in microseconds
     * @param timeMicro start time of the flow in microseconds
     * @param isBackground flag if the flow started in the background
     * @return Nullable boolean that represents the success of the operation
     */
    fun start(name: String, timeStampMicro: Long, timeMicro: Long, isBackground: Boolean): Boolean?

    /**
     * Marks flow as ended,
     * sets micros value for finished flow.
     * @param name name of the app flow to be ended
     * @param timeMicro when the app flow ended in microseconds
     */
    fun end(name: String, timeMicro: Long): Boolean?

    /**
     * Ends all active flows of the running app launch with the given reason
     * when the time between [fromTimeMillis] and [toTimeMillis] exceeds the idling threshold
     * @param fromTimeMillis start of the measured interval
     * @param toTimeMillis end of the measured interval
     * @param endReason the reason for ending the flows
     * @return whether the idling threshold was exceeded
     */
    fun endActiveFlowsWithReason(fromTimeMillis: Long, toTimeMillis: Long, endReason: Int): Boolean?

    /**
     * Marks a flow as ended with end reason,
     *
     * @param name name of the app flow to be cancelled
     * @param reason reason of forcefully flow finish.
     */
    fun endWithReason(name: String, reason: Int): Boolean?

    /**
     * Adds new attribute to an existing active flow
     *
     * @param name name of the flow
     * @param key the attribute key to be inserted.
     * @param value the attribute value of key to be inserted
     * @return boolean that represent the status of the operation
     */
    fun addAttribute(name: String, key: String, value: String): Boolean?

    /**
     * updates the value for a given attribute of a flow
     *
     * @param name name of the app flow
     * @param key the attribute key to be modified.
     * @param newValue the new attribute key's value.
     * @return boolean that represent the status of the operation
     */
    fun updateAttributeValue(name: String, key: String, newValue: String): Boolean?

    /**
     * removes attribute from an app flow by key.
     *
     * @param name name of the flow
     * @param key the attribute key to be deleted along with its value.
     * @return boolean that represent the status of the operation
     */
    fun removeAttribute(name: String, key: String): Boolean?

    /**
     *
     * Counts all the attached attribute to a flow identified by name
     * @param name name of the flow
     * @return number of attributes attached to the given flow.
     */
    fun getAttributeCount(name: String): Int?

    /**
     * clears the storage.
     */
    fun clear()

    /**
     * updates the session id of uncompleted(active) app flows
     * So that flows that started in the previous session and will finish in the current session, will have correct session id
     * @param newSession Current session id to be updated to
     * @return the number of affected flows (0, N) wrapped in a nullable int
     */
    fun updateCurrentSession(newSession: String): Int?

    /**
     * retrieve list of app flows with a specified session Id
     *
     * @param sessionId session id of which the list of app flows belongs to
     * @return list of appFlowModel, empty array if there are no app flows stored.
     */
    fun get(sessionId: String): List<AppFlowCacheModel>

    /**
     * trim app flows according to the application configured limits (storeLimit, requestLimit)
     * request limit per session and store limit for all sessions, and then updates session's flows count
     *
     * @param newSessionId represents the current session id
     * @param previousSessionId if provided this sessionId won't be requested but used directly
     * @return boolean that represents success status of trimming process.
     */
    fun trimAndUpdateCounts(newSessionId: String, previousSessionId: String?): Boolean?

    /**
     * drops all AppFlow Data related to the previous APP LAUNCH
     */
    fun dropDanglingFlows()

    /**
     * updates the endReason for all active App Flows of the running APP LAUNCH
     *
     * @param reason
     * @param isBackgroundFlagOverride optional parm to override isBackground flag of flows
     */
    fun setActiveFlowsEndReason(reason: Int, isBackgroundFlagOverride: Boolean? = null): Boolean?

    /**
     * updates the isBackground flag for all active App Flows of the running APP LAUNCH
     *
     * @param isBackground
     */
    fun setActiveFlowsBackgroundFlag(isBackground: Boolean): Boolean?

    /**
     * filters out coreSessionIds of active app flows
     * note that if one of the active flows was initiated with UNKNOWN_CORE_SESSION (coreSessionId = -1)
     * then this method will return an empty list no matter what inputSessionIds was!
     * so we return: ["s1", "s2", "s3"].filter { sessionIds.contains(id) } as follows:
     * in case we have active flows with UNKNOWN_CORE_SESSION -> []
     * else, because UNKNOWN_CORE_SESSION is filtered out implicitly -> ["s1", "s2", "s3"]
     * @param sessionIds ids of potentially active coreSessions
     * @return list of ids out of sessionIds that corresponds to already terminated core sessions
     */
    fun filterUnReadyCoreSessionIds(sessionIds: List<String>): List<String>?
}
