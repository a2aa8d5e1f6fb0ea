package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.appflow.model.AppFlowInsertionCacheModel

internal interface AppFlowCacheHandler {
    /**
     * Inserts new app flow into database and returns the newly created flow ID
     * @param insertionModel represents the insertion model
     */
    fun insert(insertionModel: AppFlowInsertionCacheModel): Long

    /**
     * finds and updates the "endMicro" value for an app flow with the given data
     * @param name name of finished app flow
     * @param timeMicro app flow finish time
     * @param appLaunchId the app launch id of the started flow
     * @return number of affected rows (0,N)
     */
    fun end(name: String, timeMicro: Long, appLaunchId: String): Int

    /**
     * finds and updates end reason for app flow(s) with the given data
     *
     * @param appLaunchId the app launch id of active app flow(s) that will be ended
     * @param endReason end reason for the active app flow(s)
     * @return number of affected rows (0,N)
     */
    fun endActiveFlowsWithEndReason(appLaunchId: String, endReason: Int): Int

    /**
     * finds and updates the endReason value for an app flow with the given data
     * @param name name of the flow to be ended
     * @param reason reason of forcefully finished flow
     * @param appLaunchId the app launch id of the started flow
     * @return number of affected rows (0,N)
     */
    fun endWithReason(name: String, reason: Int, appLaunchId: String): Int

    /**
     * inserts new attribute for a given app with the specified name and specified value.
     *
     * @param name name of the flow
     * @param key attribute key to be inserted.
     * @param value attribute value of key to be inserted
     * @param appLaunchId the app launch id of the started flow
     * @return id of the generated log
     */
    fun addAttribute(name: String, key: String, value: String, appLaunchId: String): Long

    /**
     * deletes attribute value of the flow with specific name and key
     *
     * @param name name of the flow
     * @param key the attribute key which will be deleted along with its associated value.
     * @param appLaunchId the app launch id of the started flow
     * @return number of affected rows (0,N)
     */
    fun removeAttribute(name: String, key: String, appLaunchId: String): Int

    /**
     * updates value for a given attribute of the flow with specific name and key
     *
     * @param name name of the flow
     * @param key the attribute whose value will be modified.
     * @param newValue the new attribute value.
     * @param appLaunchId the app launch id of the started flow
     * @return number of affected rows (0,N)
     */
    fun updateAttributeValue(name: String, key: String, newValue: String, appLaunchId: String): Int

    /**
     * counts all the attribute added to a flow identified by name
     *
     * @param name name of the flow
     * @param appLaunchId the app launch id of the started flow
     * @return number of rows
     */
    fun getAttributeCount(name: String, appLaunchId: String): Int

    /**
     * Deletes all app flows and attributes from the database
     */
    fun clear()

    /**
     * updates the session id of some specific flows(active flows) belong to a specific app launch id.
     *
     * @param newSession new session id
     * @param appLaunchId the app launch id of the started flow
     * @return number affected rows (0, N)
     */
    fun migrateActiveFlows(newSession: String, appLaunchId: String): Int


    /**
     *  retrieves app flows with the given sessionId
     *
     * @param sessionId of which flows belong to
     * @return list of appflow models
     */
    fun retrieve(sessionId: String): List<AppFlowCacheModel>


    /**
     * get the number of app flows with the given sessionId
     *
     * @param sessionId of which flows belong to
     * @return number of flows that matches the session id
     */
    fun getCount(sessionId: String): Int

    /**
     * deletes app flows with the given session id if they exceed request limit.
     * @param sessionId target session id
     * @param limit requests limit
     * @return number of dropped flows (0, N)
     */
    fun trimByRequestLimitForSession(sessionId: String, limit: Int): Int

    /**
     * drops flows on overall store limit by keeping maximum of {limit} latest flows.
     * @param sessionId target session id
     * @param limit store limit
     * @return number of dropped flows
     */
    fun trimByStoreLimitExcludingSession(sessionId: String, limit: Int): Int

    /**
     * drops all App Flows that belongs to appLaunchIds other than provided launchId
     * @param launchId
     * @return number of dropped flows
     */
    fun dropDanglingFLowsExcludingAppLaunch(launchId: String): Int

    /**
     * sets the end reason of all active App Flows with the given appLaunchId
     * @param reason
     * @param appLaunchId
     * @return number of updated flows, 0 if no active flows were updated
     */
    fun setActiveFlowsEndReason(reason: Int, isBackgroundFlagOverride: Boolean?, appLaunchId: String): Int

    /**
     * sets isBackground flag of all active App Flows with the given appLaunchId
     * @param isBackground
     * @param appLaunchId
     * @return number of updated flows, 0 if no active flows were updated
     */
    fun setActiveFlowsBackgroundState(isBackground: Boolean, appLaunchId: String): Int

    /**
     * sets coreSessionId of all active App Flows with the given appLaunchId
     * @param coreSessionId corresponding current core session id
     * @param appLaunchId
     * @return number of updated flows, 0 if no active flows were updated
     */
    fun setActiveFlowsCoreSessionId(coreSessionId: String, appLaunchId: String): Int

    /**
     * filters out coreSessionIds of active app flows
     * Note that UNKNOWN_SESSION is filtered out implicitly
     * @param sessionIds ids of potentially active coreSessions
     * @return list of ids out of sessionIds that corresponds to already terminated core sessions
     */
    fun filterUnReadyCoreSessionIds(sessionIds: List<String>, launchId: String): List<String>
}
