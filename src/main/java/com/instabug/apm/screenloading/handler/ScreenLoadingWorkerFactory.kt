/*
 * Each create call constructs a new ScreenLoadingHandler for the given repo, passing along the
 * executor, main-thread handler provider, configuration provider and logger supplied at
 * construction.
 */
package com.instabug.apm.screenloading.handler

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.screenloading.repo.ScreenLoadingRepo
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class ScreenLoadingWorkerFactory(
    private val executor: Executor,
    private val mainThreadHandlerProvider: DependencyProvider,
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger
) : ParameterizedFactory<ScreenLoadingHandler, ScreenLoadingRepo> {
    /**
     * The repo argument is the only per-handler input; everything else is shared across created
     * handlers.
     */
    override fun create(type: ScreenLoadingRepo): ScreenLoadingHandler {
        return ScreenLoadingHandler(executor, mainThreadHandlerProvider, configurationProvider, type, logger)
    }
}
