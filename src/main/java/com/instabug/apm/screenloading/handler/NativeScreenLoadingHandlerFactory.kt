/*
 * Builds a NativeScreenLoadingHandlerImpl for a given NativeScreenLoadingRepo, handing it the
 * executor, main-thread Handler provider, configuration provider and logger held by this factory.
 */
package com.instabug.apm.screenloading.handler

import android.os.Handler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

/**
 * Every handler it creates shares these same dependencies; only the repo differs between calls.
 */
internal class NativeScreenLoadingHandlerFactory(
    private val executor: Executor,
    private val mainThreadHandlerProvider: Provider<Handler>,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : ParameterizedFactory<NativeScreenLoadingHandlerImpl, NativeScreenLoadingRepo> {

    /**
     * Each call builds a new handler, and the argument becomes its screenLoadingRepo.
     */
    override fun create(type: NativeScreenLoadingRepo): NativeScreenLoadingHandlerImpl {
        // The Handler provider itself is passed on, not a Handler taken from it.
        return NativeScreenLoadingHandlerImpl(
            executor = executor,
            mainThreadHandlerProvider = mainThreadHandlerProvider,
            configurationProvider = configurationProvider,
            screenLoadingRepo = type,
            logger = logger
        )
    }
}
