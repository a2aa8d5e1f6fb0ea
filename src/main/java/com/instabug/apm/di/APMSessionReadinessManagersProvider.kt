/*
 * Supplies the session readiness managers, at most the app flow one. The array is built once on
 * first invoke and then reused.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager

internal class APMSessionReadinessManagersProvider : Provider<Array<APMSessionReadinessManager>> {
    private val managers: Array<APMSessionReadinessManager> by lazy {
        listOfNotNull(AppFlowServiceLocator.getSessionReadinessManager()).toTypedArray()
    }

    override fun invoke(): Array<APMSessionReadinessManager> = managers
}
