/*
 * Declares the app-flow contract: starting flows, ending flows and setting attributes with
 * captured times, plus start, state-change and app-launch hooks.
 */
package com.instabug.apm.appflow.manager

import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.model.TimeCaptureBoundModel

internal interface AppFlowManager {
    fun startFlow(name: TimeCaptureBoundModel<String?>)
    fun endFlow(name: TimeCaptureBoundModel<String?>)
    fun setAttribute(attribute: TimeCaptureBoundModel<AppFlowAttribute>)
    fun start()
    fun onStateChanged()
    fun onNewAppLaunch()
}
