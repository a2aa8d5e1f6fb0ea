/*
 * Builds the native screen loading repository from a new metric handler factory, the UI loading
 * metric cache handler and the stages validator taken from the service locators, so each create()
 * call returns a new instance.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.screenloading.UiLoadingMetricHandlerFactory
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.library.factory.Factory

internal class NativeScreenLoadingRepoFactory : Factory<NativeScreenLoadingRepo> {
    override fun create(): NativeScreenLoadingRepo {
        return NativeScreenLoadingRepoImpl(
            UiLoadingMetricHandlerFactory(),
            ServiceLocator.getUiLoadingMetricCacheHandler(),
            ScreenLoadingServiceLocator.getNativeScreenLoadingStagesValidator()
        )
    }
}
