/*
 * Stores app flows and their attributes in the SQLite tables apm_flow and apm_flow_attribute,
 * scoped by app launch id and APM session. A flow counts as active while is_ended = 0, and the
 * attribute methods act only on the newest active flow with a given name, the one with the highest
 * id. Flow rows are written through the injected mappers to ContentValues, and retrieve reads them
 * back through the parser. Each database access calls openDatabase() again through the
 * databaseWrapper getter. Every public operation runs inside runCatching, and on failure
 * reportAndLog logs and reports the error before the method returns a fallback: -1 for inserts, 0
 * for row counts and an empty list for reads.
 */
package com.instabug.apm.appflow.handler

import android.content.ContentValues
import android.database.Cursor

import com.instabug.apm.appflow.model.AppFlowAttributeInsertionCacheModel
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.appflow.model.AppFlowInsertionCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppFlowEntry
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * Prefix of every message that reportAndLog logs and reports.
 */
private const val DATABASE_ERROR_TAG = "APM app flow database error"

internal class AppFlowCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: Logger,
    private val appFlowContentValuesMapper: Mapper<AppFlowInsertionCacheModel, ContentValues>,
    private val attributeContentValuesMapper: Mapper<AppFlowAttributeInsertionCacheModel, ContentValues>,
    private val parser: Parser<Cursor?, List<AppFlowCacheModel>?>,
) : AppFlowCacheHandler {

    companion object {
        /**
         * Returned by insert and addAttribute when the insert throws, when it yields null, or (for
         * addAttribute) when there is no active flow to attach to.
         */
        private const val DATABASE_OP_FAILED_RESULT = -1L
        /**
         * Fallback row count for updates, deletes and counts that throw, so callers see "nothing
         * changed" instead of an exception.
         */
        private const val DATABASE_OP_ROW_NOT_FOUND = 0
    }

    /*
     * Database operations
     */

    private val databaseWrapper: SQLiteDatabaseWrapper get() = databaseManager.openDatabase()

    /**
     * Ordering by id descending with LIMIT 1 picks the latest row when duplicates are active: with
     * active flows 4 and 9 both named "checkout", it returns 9. The result is null when nothing
     * matches, when the cursor is null, or when the query throws.
     */
    private fun getMostRecentActiveAppFLowId(name: String, appLaunchId: String): Long? {
        return runCatching {
            databaseWrapper.rawQuery(
                "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "ORDER BY id DESC LIMIT 1",
                arrayOf(name, appLaunchId)
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the column is missing, and runCatching turns
                    // that into a logged null result.
                    cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                } else {
                    null
                }
            }
        }.onFailure { throwable ->
            reportAndLog(throwable, "get app flow by name")
        }.getOrNull()
    }

    /**
     * Each row's first column is appended to the caller's list as it is read. If iteration throws
     * partway, the ids added so far stay in the list. The cursor is closed by use before it is
     * returned.
     */
    private fun queryAndFillUnreadySessionIds(
        unreadySessionIds: MutableList<String>,
        query: String, whereArgs: Array<String>
    ): Cursor? = databaseWrapper.rawQuery(query, whereArgs)?.also { cursor ->
        cursor.use {
            // On an empty result moveToFirst is false, so the list is left unchanged.
            if (cursor.moveToFirst()) {
                do {
                    unreadySessionIds.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }
        }
    }

    /**
     * Selects the distinct core session ids from sessionIds that still own an unended flow in the
     * given launch and whose core_session_version equals the last bound argument. Arguments must
     * be bound in clause order: the session ids for the IN list, then the launch id, then the
     * version.
     */
    private fun filterUnreadySessionsQueryStatement(sessionIds: List<String>): String {
        val coreSessionIdColumn = "apm_session_table.core_session_id"
        val sessionIdColumn = "apm_session_table.session_id"
        val versionColumn = "apm_session_table.core_session_version"
        return "SELECT DISTINCT $coreSessionIdColumn " +
                "FROM apm_session_table " +
                "INNER JOIN apm_flow " +
                "ON apm_flow.apm_session_id = $sessionIdColumn " +
                "WHERE $coreSessionIdColumn IN ${sessionIds.joinToArgs()} " +
                "AND apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0 " +
                "AND $versionColumn = ? "
    }

    /**
     * One message goes to both the SDK logger and non-fatal diagnostics. For example, "insert new
     * app flow" yields "APM app flow database error : insert new app flow".
     */
    private fun reportAndLog(throwable: Throwable, message: String?) {
        val messageSuffix = if (message != null) {
            ": $message"
        } else {
            null
        }
        val logMessage = "$DATABASE_ERROR_TAG $messageSuffix"
        logger.logSDKErrorProtected(logMessage, throwable)
        IBGDiagnostics.reportNonFatal(throwable, logMessage)
    }

    /**
     * Returns the new row id. A mapping failure, an insert exception or a null result all become
     * -1.
     */
    override fun insert(insertionModel: AppFlowInsertionCacheModel): Long {
        return runCatching {
            databaseWrapper.insert(
                "apm_flow",
                null,
                appFlowContentValuesMapper.map(insertionModel)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "insert new app flow")
        }.getOrNull() ?: DATABASE_OP_FAILED_RESULT
    }

    /**
     * Ends every unended flow with this name in the launch and stores the end time in
     * microseconds. It has no newest-id restriction, so active duplicates all end. Returns the
     * number of rows updated.
     */
    override fun end(name: String, timeMicro: Long, appLaunchId: String): Int {
        return runCatching {
            databaseWrapper.update(
                "apm_flow",
                ContentValues().apply {
                    put("end_time_mu", timeMicro)
                    // All active-flow queries filter on is_ended = 0, so once this is set the row
                    // drops out of every one of them.
                    put("is_ended", true)
                },
                "apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0",
                arrayOf(name, appLaunchId)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "end app flow with duration")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * Matches only active flows whose end_reason already equals endReason, for example one set
     * earlier by setActiveFlowsEndReason. It marks them ended without touching end_time_mu.
     */
    override fun endActiveFlowsWithEndReason(appLaunchId: String, endReason: Int): Int {
        return runCatching {
            databaseWrapper.update(
                "apm_flow",
                ContentValues().apply {
                    put("is_ended", true)
                },
                "apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "AND end_reason = ?",
                arrayOf(appLaunchId, endReason.toString())
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "end abandoned active app flows")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * Same matching as end, but it records the end reason instead of an end time. All active flows
     * with this name in the launch are updated.
     */
    override fun endWithReason(name: String, reason: Int, appLaunchId: String): Int {
        return runCatching {
            databaseWrapper.update(
                "apm_flow",
                ContentValues().apply {
                    put("end_reason", reason)
                    put("is_ended", true)
                },
                "apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0",
                arrayOf(name, appLaunchId)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "end app flow with reason")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * Resolves the target flow id first. If no active flow exists, it returns -1 without writing
     * anything to apm_flow_attribute.
     */
    override fun addAttribute(name: String, key: String, value: String, appLaunchId: String): Long {
        return getMostRecentActiveAppFLowId(name, appLaunchId)?.let { id ->
            runCatching {
                databaseWrapper.insert(
                    "apm_flow_attribute",
                    null,
                    attributeContentValuesMapper.map(
                        AppFlowAttributeInsertionCacheModel(
                            id,
                            key,
                            value
                        )
                    )
                )
            }.onFailure { throwable ->
                reportAndLog(throwable, "add app flow attribute")
            }.getOrNull()
        } ?: DATABASE_OP_FAILED_RESULT
    }

    /**
     * The subquery with LIMIT 1 limits the count to the newest active flow with this name. If that
     * flow has no attributes, or no active flow exists, the count is 0.
     */
    override fun getAttributeCount(name: String, appLaunchId: String): Int {
        return runCatching {
            databaseWrapper.rawQuery(
                "SELECT COUNT(*) " +
                        "FROM apm_flow_attribute " +
                        "WHERE flow_id IN (" +
                        "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "ORDER BY id DESC LIMIT 1" +
                        ")",
                arrayOf(name, appLaunchId)
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getInt(0)
                } else {
                    0
                }
            }
        }.onFailure { throwable ->
            reportAndLog(throwable, "getting attribute count")
        }.getOrNull() ?: 0
    }

    /**
     * Deletes the attribute with this key from the newest active flow only. Older active flows
     * with the same name keep theirs. Returns the number of rows deleted.
     */
    override fun removeAttribute(name: String, key: String, appLaunchId: String): Int {
        return runCatching {
            databaseWrapper.delete(
                "apm_flow_attribute",
                "flow_id IN (" +
                        "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "ORDER BY id DESC LIMIT 1" +
                        ") AND key = ?",
                arrayOf(name, appLaunchId, key)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "remove app flow attribute")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * Changes only an existing attribute row on the newest active flow. If the key is absent,
     * nothing is inserted and the result is 0.
     */
    override fun updateAttributeValue(
        name: String, key: String, newValue: String, appLaunchId: String
    ): Int {
        return runCatching {
            databaseWrapper.update(
                "apm_flow_attribute",
                ContentValues().apply {
                    put("value", newValue)
                },
                "flow_id IN (" +
                        "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "ORDER BY id DESC LIMIT 1" +
                        ") AND key = ?",
                arrayOf(name, appLaunchId, key)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "update app flow attribute")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * Runs the table's DELETE_ALL statement. A failure is only logged and reported, and the caller
     * gets no result.
     */
    override fun clear() {
        runCatching {
            databaseWrapper.execSQL(ApmAppFlowEntry.DELETE_ALL)
        }.onFailure { throwable ->
            reportAndLog(throwable, "clear app flows")
        }
    }

    /**
     * Moves every unended flow of the launch to newSession so that retrieve and getCount find them
     * under it. Ended flows keep their old session.
     */
    override fun migrateActiveFlows(newSession: String, appLaunchId: String): Int {
        return runCatching {
            databaseWrapper.update(
                "apm_flow",
                ContentValues().apply {
                    put("apm_session_id", newSession)
                },
                "apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0",
                arrayOf(appLaunchId)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "migrate app flows")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * The LEFT JOIN yields one row per attribute, and a flow without attributes appears once with
     * a null key and value. Ordering by flow id keeps all rows of one flow adjacent.
     */
    override fun retrieve(sessionId: String): List<AppFlowCacheModel> {
        return runCatching {
            val query =
                "SELECT apm_flow.*, " +
                        "apm_flow_attribute.key, " +
                        "apm_flow_attribute.value " +
                        "FROM apm_flow " +
                        "LEFT JOIN apm_flow_attribute " +
                        "ON apm_flow_attribute.flow_id = " +
                        "apm_flow.id " +
                        "WHERE apm_flow.apm_session_id = ? " +
                        "ORDER BY apm_flow.id"
            val args = arrayOf(sessionId)
            // use also accepts a null cursor and passes it on to the parser. A null parse result
            // becomes an empty list.
            databaseWrapper.rawQuery(query, args).use {
                parser.parse(it)
            }
        }.onFailure { throwable ->
            reportAndLog(throwable, "retrieve app flows")
        }.getOrNull() ?: emptyList()
    }

    /**
     * Counts every flow of the session, ended or active.
     */
    override fun getCount(sessionId: String): Int {
        return runCatching {
            databaseWrapper.rawQuery(
                "SELECT COUNT(*) FROM apm_flow " +
                        "WHERE apm_session_id = ?",
                arrayOf(sessionId)
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getInt(0)
                } else {
                    0
                }
            }
        }.onFailure { throwable ->
            reportAndLog(throwable, "get app flows count")
        }.getOrNull() ?: 0
    }

    /**
     * Keeps the newest limit flows of the session by id and deletes the rest. With ids 1 to 5 and
     * limit 3, ids 1 and 2 are deleted and the result is 2. With limit 0 the subquery is empty, so
     * all of the session's flows are deleted.
     */
    override fun trimByRequestLimitForSession(sessionId: String, limit: Int): Int {
        return runCatching {
            databaseWrapper.delete(
                "apm_flow",
                "apm_session_id = ? AND id NOT IN (" +
                        "SELECT id FROM apm_flow " +
                        "WHERE apm_session_id = ? " +
                        "ORDER BY id DESC LIMIT ?" +
                        ")",
                arrayOf(sessionId, sessionId, limit.toString())
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "trim app flows")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * Applies the same trim across all other sessions together, including flows with no session.
     * "IS NULL" is needed because "!= ?" is never true for NULL. The filter appears twice in the
     * statement, so sessionId is bound twice. Flows of sessionId are never deleted.
     */
    override fun trimByStoreLimitExcludingSession(sessionId: String, limit: Int): Int {
        return runCatching {
            val sessionFilterClause =
                "(apm_session_id != ? OR apm_session_id IS NULL) "
            databaseWrapper.delete(
                "apm_flow",
                sessionFilterClause + " AND id NOT IN (" +
                        "SELECT id FROM apm_flow " +
                        "WHERE $sessionFilterClause" +
                        "ORDER BY id DESC LIMIT ?" +
                        ")",
                arrayOf(sessionId, sessionId, limit.toString())
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "trim app flows")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * Deletes flows never attached to a session, except those still active in the given launch,
     * which survive until a session is assigned.
     */
    override fun dropDanglingFLowsExcludingAppLaunch(launchId: String): Int =
        runCatching {
            databaseWrapper.delete(
                "apm_flow",
                "apm_session_id IS NULL AND " +
                        "(app_launch_id != ? OR is_ended == 1)",
                arrayOf(launchId)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "drop dangling flows")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND

    /**
     * Records a reason on every active flow of the launch without ending it. is_background is
     * overwritten only when the override is non-null; null leaves the column as it was.
     */
    override fun setActiveFlowsEndReason(
        reason: Int,
        isBackgroundFlagOverride: Boolean?,
        appLaunchId: String
    ): Int =
        runCatching {
            databaseWrapper.update(
                "apm_flow",
                ContentValues().apply {
                    put("end_reason", reason)
                    if (isBackgroundFlagOverride != null) {
                        put(
                            "is_background",
                            isBackgroundFlagOverride,
                        )
                    }
                },
                "apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0",
                arrayOf(appLaunchId)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "set active app flows end reason")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND

    /**
     * Gives the "1" or "0" form used to compare is_background in a where argument.
     */
    private fun Boolean.toSqlString(): String = if (this) "1" else "0"
    /**
     * Updates only active flows whose background state differs, so the result counts real changes:
     * with 3 active flows of which 2 are already in the background, setting true returns 1.
     */
    override fun setActiveFlowsBackgroundState(isBackground: Boolean, appLaunchId: String): Int {
        return runCatching {
            val whereClause = "is_background != ? AND " +
                    "apm_flow.app_launch_id = ? AND " +
                    "apm_flow.is_ended = 0"
            databaseWrapper.update(
                "apm_flow",
                ContentValues().apply {
                    put("is_background", isBackground)
                },
                whereClause,
                arrayOf(isBackground.toSqlString(), appLaunchId)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "set active flows background state")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND
    }

    /**
     * The IS NULL guard keeps the first core session id a flow receives, so later calls leave it
     * as it is.
     */
    override fun setActiveFlowsCoreSessionId(coreSessionId: String, appLaunchId: String): Int =
        runCatching {
            databaseWrapper.update(
                "apm_flow",
                ContentValues().apply {
                    put("first_core_session_id", coreSessionId)
                },
                "first_core_session_id IS NULL AND " +
                        "apm_flow.app_launch_id = ? AND " +
                        "apm_flow.is_ended = 0",
                arrayOf(appLaunchId),
            )
        }.onFailure { throwable ->
            reportAndLog(throwable, "set active flows coreSessionId")
        }.getOrNull() ?: DATABASE_OP_ROW_NOT_FOUND

    /**
     * Returns the given core session ids that still have unended flows in this launch. If the
     * query throws, the ids collected before the failure are returned, possibly none.
     */
    override fun filterUnReadyCoreSessionIds(
        sessionIds: List<String>,
        launchId: String
    ): List<String> {
        val unreadySessionIds = mutableListOf<String>()
        runCatching {
            val query = filterUnreadySessionsQueryStatement(sessionIds)
            val whereArgs =
                (sessionIds + launchId + "V3").toTypedArray()
            queryAndFillUnreadySessionIds(unreadySessionIds, query, whereArgs)
        }.onFailure { throwable ->
            reportAndLog(throwable, "get unready core session ids")
        }
        return unreadySessionIds
    }
}
