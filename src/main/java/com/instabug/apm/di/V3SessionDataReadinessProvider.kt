package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessListener

/**
 * Provides [SessionDataReadinessListener] implementations for V3 session data readiness gating.
 *
 * The readiness listeners are lazy-initialized.
 */
internal class V3SessionDataReadinessProvider : DependencyProvider<Array<SessionDataReadinessListener>> {

    /**
     * Built once on first use with the default synchronized lazy, so every call returns the same
     * array instance.
     */
    private val readinessCheckersLazy = lazy {
        arrayOf<SessionDataReadinessListener>(
            AppFlowServiceLocator.getReadinessManager()
        )
    }

    /**
     * Returns all feature-specific readiness listeners.
     */
    private val readinessCheckers: Array<SessionDataReadinessListener>
        get() = readinessCheckersLazy.value

    /**
     * Callers share one array; changing its elements affects later callers.
     */
    override operator fun invoke(): Array<SessionDataReadinessListener> = readinessCheckers
}
