/*
 * Assembles a ScreenLoadingRepository from a new UI loading metric handler factory, the cache
 * handler from the service locator and the validator supplied by the screen loading DI instance.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.screenloading.di.ScreenLoadingDi
import com.instabug.apm.screenloading.UiLoadingMetricHandlerFactory
import com.instabug.library.factory.Factory

/**
 * Builds a repository whose stage validator drops a trace that lacks any auto-capture stage or has
 * one of zero.
 */
internal class ScreenLoadingRepoFactory : Factory {
    fun createScreenLoadingRepo(): ScreenLoadingRepo {
        // A new factory for each repository; the repository calls it once for each screen it
        // starts tracking.
        val uiLoadingMetricHandlerFactory = UiLoadingMetricHandlerFactory()
        val screenLoadingCacheHandler: UiLoadingMetricCacheHandler =
            ServiceLocator.getUiLoadingMetricCacheHandler()

        return ScreenLoadingRepository(
            uiLoadingMetricHandlerFactory,
            screenLoadingCacheHandler,
            ScreenLoadingDi.instance.createScreenLoadingCacheValidator()
        )
    }

    override fun create(): ScreenLoadingRepo {
        return createScreenLoadingRepo()
    }
}
