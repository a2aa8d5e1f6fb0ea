/*
 * Supplies the UI trace handler from UiTracesServiceLocator on each invoke; callers must cope with
 * null.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.handler.UiTraceHandler

internal class UiTraceHandlerProvider: Provider<UiTraceHandler?> {
    override fun invoke(): UiTraceHandler? {
        return UiTracesServiceLocator.getHandler()
    }
}
