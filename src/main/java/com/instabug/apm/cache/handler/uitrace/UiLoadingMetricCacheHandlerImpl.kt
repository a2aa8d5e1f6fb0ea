/*
 * Writes and reads screen loading models as rows of apm_ui_loading tagged with a UI trace id,
 * turning the stages map into a JSON object string and back. Each operation runs inside
 * runCatching, so a missing database or a failing statement is logged, reported as a non-fatal and
 * turned into -1, null or no effect.
 */
package com.instabug.apm.cache.handler.uitrace

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.di.DatabaseProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import org.json.JSONObject

/**
 * Keeps screen loading models in the apm_ui_loading table; the stages map is stored as one JSON
 * object string.
 */
internal class UiLoadingMetricCacheHandlerImpl @JvmOverloads constructor(
    private val databaseProvider: Provider<DatabaseManager?> = DatabaseProvider(),
    private val logger: Logger = ServiceLocator.getApmLogger()
) : UiLoadingMetricCacheHandler {

    /**
     * Resolved again on each access. When the provider gives no manager, the getter throws
     * IllegalStateException, which the runCatching around each caller catches.
     */
    private val database: SQLiteDatabaseWrapper
        get() = databaseProvider()?.openDatabase()
            ?: throw IllegalStateException("APM database is not available")

    private fun Throwable.reportAndLog(message: String = "APM UI loading Database error") {
        logger.logSDKErrorProtected(message, this)
        IBGDiagnostics.reportNonFatal(this, message)
    }

    private fun UiLoadingModel.toContentValues(uiTraceId: Long) = ContentValues().also {
        it.put("ui_trace_id", uiTraceId)
        it.put("type", type)
        it.put("start_time_stamp_micro", startTimeStampMicro)
        it.put("duration_micro", durationInMicro)
        // A null stages map is stored as SQL NULL; otherwise a map such as layout=120 is stored as
        // the JSON string {"layout":120}.
        it.put("stages", stages?.let { stages -> JSONObject(stages).toString() })
    }

    private fun String.toStages(): Map<String, Long> {
        val json = JSONObject(this)
        val stages = LinkedHashMap<String, Long>()
        // Each key is read back as a long, and the LinkedHashMap keeps the order in which
        // JSONObject yields the keys; a value that getLong cannot read throws and fails the whole
        // read.
        json.keys().forEach { key -> stages[key] = json.getLong(key) }
        return stages
    }

    private fun Cursor.toUiLoadingModel() = UiLoadingModel().also { model ->
        model.type = getString(getColumnIndexOrThrow("type"))
        model.startTimeStampMicro = getLong(getColumnIndexOrThrow("start_time_stamp_micro"))
        model.durationInMicro = getLong(getColumnIndexOrThrow("duration_micro"))
        val stagesIndex = getColumnIndexOrThrow("stages")
        // A NULL stages column leaves the model's stages as they were when it was constructed.
        if (!isNull(stagesIndex)) model.stages = getString(stagesIndex).toStages()
    }

    override fun insert(model: UiLoadingModel, uiTraceId: Long): Long = runCatching {
        database.insert("apm_ui_loading", null, model.toContentValues(uiTraceId))
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(-1L)

    override fun getForUiTrace(uiTraceId: Long): UiLoadingModel? = runCatching {
        // Ordering by id DESC puts the row inserted last first when a trace has several; a null
        // cursor also gives null.
        database.query(
            "apm_ui_loading",
            null,
            "ui_trace_id = ?",
            arrayOf(uiTraceId.toString()),
            null,
            null,
            "id DESC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.toUiLoadingModel() else null
        }
    }.onFailure {
        it.reportAndLog()
    }.getOrNull()

    override fun removeAll() {
        runCatching {
            database.delete("apm_ui_loading", null, null)
        }.onFailure {
            it.reportAndLog()
        }
    }
}
