package com.instabug.apm.uitrace.manager

/**
 * Entry point for starting, stopping and ending UI traces; asynchronous calls run on an executor,
 * the Sync variants on the caller's thread.
 */
internal interface UiTracesManager {
    fun start()
    fun onStateChanged()
    fun startSynchronous()
    fun endAll()

    /**
     * Used only to intercept route change for CP automatic UiTraces
     */
    fun onScreenChanged(screenName: String?, timeStampMicro: Long, uiTraceId: Long)
    fun onScreenChangedSync(screenName: String?, timeStampMicro: Long, uiTraceId: Long)
}
