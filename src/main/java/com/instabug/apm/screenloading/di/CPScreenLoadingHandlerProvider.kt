/*
 * Supplies a CP screen loading handler through ScreenLoadingServiceLocator, which builds a new
 * instance on each invoke.
 */
package com.instabug.apm.screenloading.di

import com.instabug.apm.di.Provider
import com.instabug.apm.screenloading.handler.CPScreenLoadingHandlerImpl

internal class CPScreenLoadingHandlerProvider : Provider<CPScreenLoadingHandlerImpl> {

    override fun invoke(): CPScreenLoadingHandlerImpl =
        ScreenLoadingServiceLocator.createCpScreenLoadingHandler()
}
