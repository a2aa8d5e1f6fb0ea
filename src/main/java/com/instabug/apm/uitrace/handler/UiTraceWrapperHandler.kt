/*
 * Declares the lifecycle for a UI trace wrapper: start fills it from init params, end applies end
 * params, and clean undoes what start set up.
 */
package com.instabug.apm.uitrace.handler

import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams

internal interface UiTraceWrapperHandler {
    fun start(
        wrapper: UiTraceWrapper,
        initModel: UiTraceInitParams,
    )
    fun end(
        wrapper: UiTraceWrapper,
        params: UiTraceEndParams
    )

    fun clean(wrapper: UiTraceWrapper)


}
