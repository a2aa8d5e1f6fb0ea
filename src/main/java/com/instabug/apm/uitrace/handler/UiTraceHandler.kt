package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.model.UiTraceCacheModel

/**
 * The handler that persists, ends and clears ui traces and their ui hangs.
 */
internal interface UiTraceHandler {

    /**
     * saves ui trace to the disk if it has all the needed properties
     * @param uiTraceCacheModel, the ui trace to be saved
     */
    fun saveIfPossible(uiTraceCacheModel: UiTraceCacheModel)

    /**
     * ends ui trace
     * @param cacheModel, the ui trace to be ended
     */
    fun end(cacheModel: UiTraceCacheModel)

    /**
     * deletes UITraces and UIHangs
     */
    fun removeAll()

    /**
     * deletes UIHangs only
     */
    fun removeUiHangs()
}
