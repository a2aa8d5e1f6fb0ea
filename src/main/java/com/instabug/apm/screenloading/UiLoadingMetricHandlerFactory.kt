/*
 * Each create call asks ServiceLocator for a UiLoadingMetricHandler; ScreenLoadingDi hands this
 * factory to the screen loading manager.
 */
package com.instabug.apm.screenloading

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.library.factory.Factory

internal class UiLoadingMetricHandlerFactory: Factory<UiLoadingMetricHandler>{
    override fun create(): UiLoadingMetricHandler { return ServiceLocator.getUiLoadingMetricHandler()}
}
