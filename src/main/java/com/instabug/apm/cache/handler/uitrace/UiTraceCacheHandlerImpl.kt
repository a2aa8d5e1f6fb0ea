/*
 * Maps UI trace models to rows of apm_ui_traces and back, and runs the bulk deletes that cap how
 * many traces are kept. A trace with duration 0 counts as still open: clearPreviousUnEndedTraces
 * deletes such rows from other sessions, and getUiTracesForSession reads only rows with a positive
 * duration. UI hang data lives in two columns where -1 marks it absent; removeUiHangs writes that
 * marker, and the reader then builds no hang model. After reading, each trace is joined by its id
 * with its screen loading model and web view traces from the two other handlers.
 */
package com.instabug.apm.cache.handler.uitrace

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.cache.model.UiHangModel
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.di.DatabaseProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.webview_trace.handler.APMWebViewTraceCacheHandler
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper

/**
 * Keeps UI traces in the apm_ui_traces table. The row id is the trace id, and a trace counts as
 * ended once its duration is set. Screen loading and web view traces are kept by their own
 * handlers, keyed by the same id.
 */
internal class UiTraceCacheHandlerImpl @JvmOverloads constructor(
    private val databaseProvider: Provider<DatabaseManager?> = DatabaseProvider(),
    private val logger: Logger = ServiceLocator.getApmLogger(),
    private val uiLoadingMetricCacheHandler: UiLoadingMetricCacheHandler = ServiceLocator.getUiLoadingMetricCacheHandler(),
    private val webViewTraceCacheHandlerProvider: Provider<APMWebViewTraceCacheHandler?> =
        Provider { ServiceLocator.getWebViewTraceCacheHandler() }
) : UiTraceCacheHandler {

    // Fetched on each access; a missing manager throws IllegalStateException inside the caller's
    // runCatching, which logs it and returns that method's fallback.
    private val database: SQLiteDatabaseWrapper
        get() = databaseProvider()?.openDatabase()
            ?: throw IllegalStateException("APM database is not available")

    private fun Throwable.reportAndLog(message: String = "APM UI traces Database error") {
        logger.logSDKErrorProtected(message, this)
        IBGDiagnostics.reportNonFatal(this, message)
    }

    private fun UiTraceCacheModel.toContentValues() = ContentValues().also {
        // The model's own id is written, so an insert keeps the trace id as the row id, and update
        // rewrites every column including it.
        it.put("id", id)
        it.put("session_id", sessionId)
        it.put("name", name)
        it.put("screen_title", screenTitle)
        it.put("orientation", orientation)
        it.put("container_name", containerName)
        it.put("module_name", moduleName)
        it.put("battery_level", batteryLevel)
        it.put("refresh_rate", refreshRate)
        it.put("power_save_mode", powerSaveMode)
        it.put("user_defined", userDefined)
        it.put("start_timestamp", startTimestamp)
        it.put("start_time_micro", startTimeInMicros)
        it.put("duration", duration)
        it.put("small_drops_duration", smallDropsDuration)
        it.put("large_drops_duration", largeDropsDuration)
    }

    private fun Cursor.getNullableString(column: String): String? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    private fun Cursor.toUiTraceCacheModel() = UiTraceCacheModel().also { model ->
        model.id = getLong(getColumnIndexOrThrow("id"))
        model.sessionId = getNullableString("session_id")
        // A NULL name becomes an empty string, while the other text columns stay null.
        model.name = getNullableString("name") ?: ""
        model.screenTitle = getNullableString("screen_title")
        model.orientation = getNullableString("orientation")
        model.containerName = getNullableString("container_name")
        model.moduleName = getNullableString("module_name")
        model.batteryLevel = getInt(getColumnIndexOrThrow("battery_level"))
        model.refreshRate = getInt(getColumnIndexOrThrow("refresh_rate"))
        // A NULL column keeps power save mode null; any nonzero integer reads as true.
        model.powerSaveMode = getColumnIndexOrThrow("power_save_mode")
            .let { if (isNull(it)) null else getInt(it) != 0 }
        model.userDefined = getInt(getColumnIndexOrThrow("user_defined")) != 0
        model.startTimestamp = getLong(getColumnIndexOrThrow("start_timestamp"))
        model.startTimeInMicros = getLong(getColumnIndexOrThrow("start_time_micro"))
        model.duration = getLong(getColumnIndexOrThrow("duration"))
        val smallDrops = getLong(getColumnIndexOrThrow("small_drops_duration"))
        val largeDrops = getLong(getColumnIndexOrThrow("large_drops_duration"))
        // -1 in either column means the hang data was never captured or was removed.
        if (smallDrops != -1L && largeDrops != -1L) {
            // Example: 120 and 40 give a hang model with 120 of small and 40 of large drop
            // duration; if either column is -1, the model's hang field keeps its default.
            model.uiHangsModel = UiHangModel().apply {
                incrementSmallDropsDuration(smallDrops)
                incrementLargeDropsDuration(largeDrops)
            }
        }
    }

    override fun insert(model: UiTraceCacheModel): Long = runCatching {
        database.insert("apm_ui_traces", null, model.toContentValues())
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(-1L)

    override fun update(model: UiTraceCacheModel): Int = runCatching {
        database.update(
            "apm_ui_traces",
            model.toContentValues(),
            "id = ?",
            arrayOf(model.id.toString())
        )
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(0)

    override fun trimToLimit(sessionId: String, limit: Long): Int = runCatching {
        // Deletes the session's rows that fall outside the newest limit by start_timestamp and
        // returns how many were deleted. With 5 traces and a limit of 3, the 2 oldest go and 2 is
        // returned. Rows of other sessions are untouched, and a failure returns 0.
        database.delete(
            "apm_ui_traces",
            "session_id = ? AND id NOT IN (" +
                "SELECT id FROM apm_ui_traces WHERE session_id = ? " +
                "ORDER BY start_timestamp DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(0)

    override fun trimToLimit(limit: Long): Int = runCatching {
        // The same trim across all sessions at once: with 10 rows and a limit of 4, the 6 rows
        // with the oldest start_timestamp are deleted and 6 is returned.
        database.delete(
            "apm_ui_traces",
            "id NOT IN (SELECT id FROM apm_ui_traces ORDER BY start_timestamp DESC LIMIT ?)",
            arrayOf(limit.toString())
        )
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(0)

    override fun clearPreviousUnEndedTraces(sessionId: String) {
        runCatching {
            // Open traces of the given session are kept; open rows from any other session are
            // deleted.
            database.delete(
                "apm_ui_traces",
                "session_id != ? AND duration = ?",
                arrayOf(sessionId, "0")
            )
        }.onFailure {
            it.reportAndLog()
        }
    }

    override fun removeAll() {
        runCatching {
            database.delete("apm_ui_traces", null, null)
        }.onFailure {
            it.reportAndLog()
        }
    }

    override fun removeUiHangs() {
        runCatching {
            // With no where clause, every stored trace, in every session, is marked as having no
            // hang data.
            database.update(
                "apm_ui_traces",
                ContentValues().apply {
                    put("small_drops_duration", -1L)
                    put("large_drops_duration", -1L)
                },
                null,
                null
            )
        }.onFailure {
            it.reportAndLog()
        }
    }

    override fun getUiTracesForSession(sessionId: String): List<UiTraceCacheModel> = runCatching {
        // Reads only the session's ended traces, oldest first; a null cursor or a failure gives an
        // empty list.
        database.query(
            "apm_ui_traces",
            null,
            "session_id = ? AND duration > ?",
            arrayOf(sessionId, "0"),
            null,
            null,
            "start_timestamp ASC"
        )?.use { cursor ->
            val traces = ArrayList<UiTraceCacheModel>()
            while (cursor.moveToNext()) traces.add(cursor.toUiTraceCacheModel())
            traces
        } ?: emptyList()
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(emptyList<UiTraceCacheModel>()).onEach { trace ->
        trace.uiLoadingModel = uiLoadingMetricCacheHandler.getForUiTrace(trace.id)
        // Together with the line above, each trace gets its latest screen loading model (or null)
        // and the web view traces stored under its id. These lookups run after the cursor is
        // closed and outside runCatching, one pair per trace. When the web view handler provider
        // gives null, webViewTraces is set to null.
        trace.webViewTraces = webViewTraceCacheHandlerProvider()?.retrieve(trace.id)
    }
}
