package com.instabug.apm.cache.model

import com.instabug.apm.util.flag_ext.addFlag
import com.instabug.apm.util.flag_ext.hasFlag
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

/**
 * A UI trace as it is kept in memory while running and as it is stored in and read back from the
 * cache. Times and durations are in microseconds; -1 marks an unset battery level and missing hang
 * data.
 */
class UiTraceCacheModel {

    var id: Long = 0L

    /**
     * Null until an APM session is known; a trace without a session is never stored.
     */
    var sessionId: String? = null

    var name: String = ""

    var screenTitle: String? = null

    var orientation: String? = null

    var containerName: String? = null

    var moduleName: String? = null

    var batteryLevel: Int = -1

    /**
     * Unlike batteryLevel, the default is 0, not -1.
     */
    var refreshRate: Int = 0

    var powerSaveMode: Boolean? = null

    /**
     * Keeps the Java getter named isUserDefined() instead of getUserDefined().
     */
    @get:JvmName("isUserDefined")
    var userDefined: Boolean = false

    var startTimestamp: Long = 0L

    var startTimeInMicros: Long = 0L

    var duration: Long = 0L

    var uiHangsModel: UiHangModel? = null

    /**
     * Small frame drops duration of the hang model, or -1 when there is no hang data.
     */
    val smallDropsDuration: Long
        get() = uiHangsModel?.smallDropsDuration ?: -1L

    /**
     * Large frame drops duration of the hang model, or -1 when there is no hang data.
     */
    val largeDropsDuration: Long
        get() = uiHangsModel?.largeDropsDuration ?: -1L

    var uiLoadingModel: UiLoadingModel? = null

    var webViewTraces: List<WebViewCacheModel>? = null

    /**
     * Bit flags of what has been done with this trace in the cache (1 inserted, 4 counted).
     */
    private var cacheState: Byte = 0

    fun cacheStateIncludes(flag: Byte): Boolean = cacheState.hasFlag(flag)

    fun updateCacheState(flag: Byte) {
        cacheState = cacheState.addFlag(flag)
    }
}
