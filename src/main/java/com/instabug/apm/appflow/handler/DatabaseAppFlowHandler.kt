/*
 * Persists app flows and their key-value attributes in SQLite through the shared database manager,
 * with flow rows in apm_flow and attributes in apm_flow_attribute. A flow is addressed by its name
 * and app launch id while it is not ended, and attributes attach to the newest such flow by its
 * row id. Every public operation runs inside runCatching, so a database exception is logged,
 * reported as a non-fatal and turned into a neutral result: -1 for inserts, 0 for row counts and
 * an empty list for reads. Lifecycle calls end flows, move active flows of a launch into a new
 * session, record background and core session state, and trim or drop old rows.
 */
package com.instabug.apm.appflow.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.appflow.model.FlowAttributeRow
import com.instabug.apm.appflow.model.SpanRecord
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppFlowEntry
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * Turns SpanRecord and FlowAttributeRow models into ContentValues through the injected mappers,
 * and reads flow rows back through the parser.
 */
internal class DatabaseAppFlowHandler(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
    private val appFlowContentValuesMapper: Mapper<SpanRecord, ContentValues>,
    private val attributeContentValuesMapper: Mapper<FlowAttributeRow, ContentValues>,
    private val parser: Parser<Cursor?, List<SpanRecord>?>,
) : AppFlowHandler {


    /**
     * Asks the manager for the database again on every call, so each operation works on whatever
     * connection the manager currently provides.
     */
    private fun getDatabase(): SQLiteDatabaseWrapper =
        databaseManager.openDatabase()

    /**
     * Returns the row id of the newest active flow with this name in this launch, or null when
     * none matches or the query throws. Because of ORDER BY id DESC LIMIT 1, only the latest of
     * several same-named active flows is picked.
     */
    private fun findFlowId(name: String, appLaunchId: String): Long? {
        return kotlin.runCatching {
            getDatabase().rawQuery(
                FIND_FLOW_BY_NAME_AND_LAUNCH_QUERY,
                arrayOf(name, appLaunchId),
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                else null
            }
        }.onFailure { logError(it, "get app flow by name") }.getOrNull()
    }

    /**
     * Appends the first column of every result row to the caller's list. A cursor with no rows
     * leaves the list unchanged, because moveToFirst fails and the loop never runs.
     */
    private fun queryIntoList(list: MutableList<String>, query: String, selectionArgs: Array<String>) {
        getDatabase().rawQuery(query, selectionArgs)?.use { cursor ->
            if (cursor.moveToFirst())
                do {
                    list.add(cursor.getString(0))
                } while (cursor.moveToNext())
        }
    }

    /**
     * Builds the query for getUnreadyCoreSessionIds, whose IN list takes one argument per given
     * id; the caller passes the ids first, then the launch id, then the version, matching the
     * order of the placeholders.
     */
    private fun buildSessionIdsQuery(sessionIds: List<String>): String {
        val coreSessionId = "apm_session_table.core_session_id"
        val sessionId = "apm_session_table.session_id"
        val coreSessionVersion = "apm_session_table.core_session_version"

        // The inner join keeps only core sessions that still have an active flow in this launch,
        // and DISTINCT collapses several such flows into one id.
        return "SELECT DISTINCT $coreSessionId" +
                " FROM apm_session_table" +
                " INNER JOIN apm_flow ON apm_flow.apm_session_id = $sessionId" +
                " WHERE $coreSessionId IN ${sessionIds.joinToArgs()}" +
                " AND apm_flow.app_launch_id = ?" +
                " AND apm_flow.is_ended = 0" +
                " AND $coreSessionVersion = ? "
    }

    /**
     * Sends each failure both to the internal logger and to the diagnostics channel as a
     * non-fatal, with the operation name added to the message.
     */
    private fun logError(throwable: Throwable, attemptedOperation: String?) {
        val msg = "APM app flow database error ${attemptedOperation?.let { ": $it" }}"
        logger.error(msg, throwable)
        IBGDiagnostics.reportNonFatal(throwable, msg)
    }

    /**
     * Gives the string form needed for selection arguments, so a flag can be compared with the 0
     * or 1 held in the flag columns.
     */
    private fun Boolean.toSqlBoolean() = if (this) "1" else "0"

    /**
     * Returns the new row id, or -1 if the insert throws.
     */
    override fun insertAppFlow(insertionModel: SpanRecord): Long {
        return kotlin.runCatching {
            getDatabase().insert("apm_flow", null, appFlowContentValuesMapper.map(insertionModel))
        }.onFailure { logError(it, "insert new app flow") }.getOrNull() ?: -1
    }

    /**
     * Ends every active flow with this name in this launch and sets its end time; returns how many
     * rows changed, and 0 both when nothing matched and on error.
     */
    override fun endFlowWithDuration(
        name: String,
        endTimeMu: Long,
        appLaunchId: String
    ): Int {
        return kotlin.runCatching {
            getDatabase().update(
                "apm_flow",
                ContentValues().apply {
                    put("end_time_mu", endTimeMu)
                    put("is_ended", true)
                },
                IS_NAME_ACTIVE_WHERE_CLAUSE,
                arrayOf(name, appLaunchId),
            )
        }.onFailure { logError(it, "end app flow with duration") }.getOrNull() ?: 0
    }

    /**
     * Marks as ended only those active flows of the launch whose stored end_reason equals the
     * given value, and leaves their other columns as they are.
     */
    override fun endAbandonedFlows(
        appLaunchId: String,
        endReason: Int,
    ): Int {
        return kotlin.runCatching {
            getDatabase().update(
                "apm_flow",
                ContentValues().apply {
                    put("is_ended", true)
                },
                "apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0 AND end_reason = ?",
                arrayOf(appLaunchId, endReason.toString()),
            )
        }.onFailure { logError(it, "end abandoned active app flows") }.getOrNull() ?: 0
    }

    /**
     * Works like endFlowWithDuration but records the end reason instead of an end time.
     */
    override fun endFlowWithReason(
        name: String,
        endReason: Int,
        appLaunchId: String
    ): Int {
        return kotlin.runCatching {
            getDatabase().update(
                "apm_flow",
                ContentValues().apply {
                    put("end_reason", endReason)
                    put("is_ended", true)
                },
                IS_NAME_ACTIVE_WHERE_CLAUSE,
                arrayOf(name, appLaunchId)
            )
        }.onFailure { logError(it, "end app flow with reason") }.getOrNull() ?: 0
    }

    /**
     * Attaches one attribute row to the newest active flow with this name.
     */
    override fun addAttribute(
        name: String,
        key: String,
        value: String,
        appLaunchId: String
    ): Long {
        // With no active flow, returns -1 at once and inserts nothing, so an attribute never
        // points at a missing flow.
        val flowId = findFlowId(name, appLaunchId) ?: return -1
        return kotlin.runCatching {
            getDatabase().insert(
                "apm_flow_attribute",
                null,
                attributeContentValuesMapper.map(FlowAttributeRow(flowId, key, value))
            )
        }.onFailure { logError(it, "add app flow attribute") }.getOrNull() ?: -1
    }

    /**
     * Counts the attributes of the newest active flow with this name, using the flow lookup as a
     * subquery; gives 0 for no flow, an empty cursor or an error.
     */
    override fun getAttributeCount(
        name: String,
        appLaunchId: String
    ): Int {
        return kotlin.runCatching {
            getDatabase().rawQuery(
                GET_ATTR_COUNT_BY_FLOW_NAME_AND_LAUNCH_QUERY,
                arrayOf(name, appLaunchId),
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        }.onFailure { logError(it, "getting attribute count") }.getOrNull() ?: 0
    }

    /**
     * Deletes the attributes with this key on the newest active flow with the name; the arguments
     * follow the order name, launch id, key of the placeholders in the where clause.
     */
    override fun removeAttribute(
        name: String,
        key: String,
        appLaunchId: String
    ): Int {
        return kotlin.runCatching {
            getDatabase().delete(
                "apm_flow_attribute",
                FLOW_ATTR_BY_KEY_WHERE_CLAUSE,
                arrayOf(name, appLaunchId, key)
            )
        }.onFailure { logError(it, "remove app flow attribute") }.getOrNull() ?: 0
    }

    /**
     * Overwrites the value of matching attributes in place, with the same matching as
     * removeAttribute, and returns the number of rows changed.
     */
    override fun updateAttribute(
        name: String,
        key: String,
        newValue: String,
        appLaunchId: String
    ): Int {
        return kotlin.runCatching {
            getDatabase().update(
                "apm_flow_attribute",
                ContentValues().apply {
                    put("value", newValue)
                },
                FLOW_ATTR_BY_KEY_WHERE_CLAUSE,
                arrayOf(name, appLaunchId, key)
            )
        }.onFailure { logError(it, "update app flow attribute") }.getOrNull() ?: 0
    }

    /**
     * Runs the shared delete-all statement for app flow data; a failure is only logged.
     */
    override fun clear() {
        kotlin.runCatching {
            getDatabase().execSQL(ApmAppFlowEntry.DELETE_ALL)
        }.onFailure { logError(it, "clear app flows") }
    }

    /**
     * assign orphaned active app launch flows to the new session
     */
    override fun migrateFlows(newSession: String, appLaunchId: String): Int {
        return kotlin.runCatching {
            getDatabase().update(
                "apm_flow",
                ContentValues().apply {
                    put("apm_session_id", newSession)
                },
                MIGRATE_FLOWS_WHERE_CLAUSE,
                arrayOf(appLaunchId),
            )
        }.onFailure { logError(it, "migrate app flows") }.getOrNull() ?: 0
    }

    /**
     * Reads the session's flows joined with their attributes, one row per attribute. A flow with
     * no attributes still yields one row, with null key and value, because of the LEFT JOIN.
     */
    override fun getFlowsBySession(sessionId: String): List<SpanRecord> {
        return kotlin.runCatching {
            getDatabase().rawQuery(
                buildString {
                    append("SELECT ")
                    append("apm_flow").append(".*, ")
                    append("apm_flow_attribute").append('.').append("key")
                        .append(", ")
                    append("apm_flow_attribute").append('.').append("value")
                    append(" FROM ").append("apm_flow")
                    append(" LEFT JOIN ").append("apm_flow_attribute")
                    append(" ON ").append("apm_flow_attribute")
                        .append('.').append("flow_id")
                        .append(" = ").append("apm_flow").append('.').append("id")
                    // Ordering by flow id keeps the rows of one flow next to each other for the
                    // parser, which turns them into SpanRecords.
                    append(" WHERE ").append("apm_flow").append('.')
                        .append("apm_session_id")
                        .append(" = ? ORDER BY ").append("apm_flow").append('.')
                        .append("id")
                },
                arrayOf(sessionId),
            ).use { cursor ->
                parser.parse(cursor)
            }
        }.onFailure { logError(it, "retrieve app flows") }.getOrNull() ?: emptyList()
    }

    /**
     * Counts the flows of a session, giving 0 for an empty cursor or an error.
     */
    override fun countFlowsBySession(sessionId: String): Int {
        return kotlin.runCatching {
            getDatabase().rawQuery(
                SESSION_FLOWS_COUNT_QUERY,
                arrayOf(sessionId),
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        }.onFailure { logError(it, "get app flows count") }.getOrNull() ?: 0
    }

    /**
     * Deletes the session's flows outside its keepCount highest ids. Example: a session with ids 1
     * to 7 and keepCount 5 keeps 3 to 7 and deletes 1 and 2, returning 2.
     */
    override fun trimFlows(sessionId: String, keepCount: Int): Int {
        return kotlin.runCatching {
            getDatabase().delete(
                "apm_flow",
                TRIM_FLOWS_WHERE_CLAUSE,
                arrayOf(sessionId, sessionId, keepCount.toString()),
            )
        }.onFailure { logError(it, "trim app flows") }.getOrNull() ?: 0
    }

    /**
     * Applies the same keep-newest rule across all flows not in this session, including flows with
     * no session, treating them as one pool.
     */
    override fun trimOtherSessionFlows(sessionId: String, keepCount: Int): Int {
        return kotlin.runCatching {
            getDatabase().delete(
                "apm_flow",
                TRIM_FLOWS_OTHER_SESSION_WHERE_CLAUSE,
                arrayOf(sessionId, sessionId, keepCount.toString()),
            )
        }.onFailure { logError(it, "trim app flows") }.getOrNull() ?: 0
    }

    /**
     * Deletes flows never tied to a session once they belong to another launch or have ended;
     * unended flows of the current launch stay so they can still be migrated.
     */
    override fun dropDanglingFlows(
        launchId: String,
    ): Int {
        return kotlin.runCatching {
            getDatabase().delete(
                "apm_flow",
                "apm_session_id IS NULL AND (app_launch_id != ? OR is_ended == 1)",
                arrayOf(launchId),
            )
        }.onFailure { logError(it, "drop dangling flows") }.getOrNull() ?: 0
    }

    /**
     * Sets the end reason on every active flow of the launch, which shares the migrate clause.
     */
    override fun setEndReason(endReason: Int, isBackground: Boolean?, appLaunchId: String): Int {
        return kotlin.runCatching {
            val values = ContentValues().apply {
                put("end_reason", endReason)
                // A null isBackground leaves the stored background flag untouched rather than
                // clearing it.
                if (isBackground != null) put("is_background", isBackground)
            }

            getDatabase().update(
                "apm_flow",
                values,
                MIGRATE_FLOWS_WHERE_CLAUSE,
                arrayOf(appLaunchId)
            )
        }.onFailure { logError(it, "set active app flows end reason") }.getOrNull() ?: 0
    }

    /**
     * Matches only flows whose flag differs from the new one, so the returned count is the number
     * of active flows whose state actually changed.
     */
    override fun setBackgroundState(isBackground: Boolean, appLaunchId: String): Int {
        return kotlin.runCatching {
            getDatabase().update(
                "apm_flow",
                ContentValues().apply {
                    put("is_background", isBackground)
                },
                "is_background != ? AND apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0",
                arrayOf(isBackground.toSqlBoolean(), appLaunchId),
            )

        }.onFailure { logError(it, "set active flows background state") }.getOrNull() ?: 0
    }

    /**
     * Fills first_core_session_id only where it is still null, so the first core session seen by
     * an active flow is kept and later calls do not overwrite it.
     */
    override fun setCoreSessionId(coreSessionId: String, appLaunchId: String): Int {
        return kotlin.runCatching {
            getDatabase().update(
                "apm_flow",
                ContentValues().apply {
                    put("first_core_session_id", coreSessionId)
                },
                "first_core_session_id IS NULL AND apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0",
                arrayOf(appLaunchId)
            )
        }.onFailure { logError(it, "set active flows coreSessionId") }.getOrNull() ?: 0
    }

    /**
     * Returns which of the given core session ids still have active flows in this launch under
     * session version V3. On an error, the list is returned with whatever rows were read before
     * the failure.
     */
    override fun getUnreadyCoreSessionIds(
        sessionIds: List<String>,
        launchId: String
    ): List<String> {
        val list = arrayListOf<String>()
        kotlin.runCatching {
            queryIntoList(
                list,
                buildSessionIdsQuery(sessionIds),
                arrayOf(*sessionIds.toTypedArray(), launchId, "V3")
            )
        }.onFailure {
            logError(it, "get unready core session ids")
        }

        return list
    }

    /**
     * The flow lookup query is placed as a subquery into the attribute clauses below, so every
     * attribute operation targets the same newest active flow that findFlowId would return.
     */
    companion object {

        // util
        private val FIND_FLOW_BY_NAME_AND_LAUNCH_QUERY =
            "SELECT id FROM apm_flow WHERE apm_flow.name = ? AND apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0 ORDER BY id DESC LIMIT 1"

        // active flow matching the name and app launch id
        private val IS_NAME_ACTIVE_WHERE_CLAUSE =
            "apm_flow.name = ? AND apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0"

        // attributes
        private val GET_ATTR_COUNT_BY_FLOW_NAME_AND_LAUNCH_QUERY =
            "SELECT COUNT(*) FROM apm_flow_attribute WHERE flow_id IN ($FIND_FLOW_BY_NAME_AND_LAUNCH_QUERY)"

        // match the flow name, app launch id and attribute key
        private val FLOW_ATTR_BY_KEY_WHERE_CLAUSE =
            "flow_id IN ($FIND_FLOW_BY_NAME_AND_LAUNCH_QUERY) AND key = ?"

        // migrate
        // assign orphaned active app launch flows to the new session
        private val MIGRATE_FLOWS_WHERE_CLAUSE =
            "apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0"

        // trim
        private val SESSION_FLOWS_COUNT_QUERY
            get() = "SELECT COUNT(*) FROM apm_flow " +
                    "WHERE apm_session_id = ?"

        // Deletes the records of the session beyond the newest ones kept
        private val TRIM_FLOWS_WHERE_CLAUSE
            get() = "apm_session_id = ? AND id NOT IN " +
                    "(SELECT id FROM apm_flow " +
                    "WHERE apm_session_id = ? " +
                    "ORDER BY id DESC LIMIT ?)"

        /**
         * The explicit IS NULL test is needed because in SQL a comparison with NULL is never true,
         * so without it rows with no session would be neither deleted nor counted among those
         * kept.
         */
        private val TRIM_FLOWS_OTHER_SESSION_WHERE_CLAUSE: String
            get() = "(apm_session_id != ? OR apm_session_id IS NULL) " +
                    " AND id NOT IN " +
                    "(SELECT id FROM apm_flow " +
                    "WHERE (apm_session_id != ? OR apm_session_id IS NULL) " +
                    "ORDER BY id DESC LIMIT ?)"
    }
}
