/*
 * Supplies the ParameterizedFactory typed over NativeScreenLoadingHandlerImpl and
 * NativeScreenLoadingRepo by delegating to ScreenLoadingServiceLocator. Each invoke builds a new
 * factory, which uses the executor looked up by the name screen-loading-executor.
 */
package com.instabug.apm.screenloading.di

import com.instabug.apm.di.Provider
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.library.factory.ParameterizedFactory

internal class NativeScreenLoadingFactoryProvider :
    Provider<ParameterizedFactory<NativeScreenLoadingHandlerImpl, NativeScreenLoadingRepo>> {

    override fun invoke(): ParameterizedFactory<NativeScreenLoadingHandlerImpl, NativeScreenLoadingRepo> {
        return ScreenLoadingServiceLocator.createNativeScreenLoadingHandlerFactory()
    }
}
