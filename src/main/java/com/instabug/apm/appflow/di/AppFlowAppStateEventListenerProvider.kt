/*
 * Supplies the app flow app state event listener from AppFlowServiceLocator on each invocation, as
 * a non-null value.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.di.Provider

internal class AppFlowAppStateEventListenerProvider : Provider<AppStateEventListener>{
    override fun invoke(): AppStateEventListener {
        return AppFlowServiceLocator.getAppFlowAppStateEventListener()
    }
}
