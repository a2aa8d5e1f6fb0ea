/*
 * Runs the side effects that start and stop one UI trace held in a UiTraceWrapper.
 * initializeUiTrace registers the wrapper's power callback, starts hang detection and copies the
 * init params and current session id into the wrapper's cache model. updateUiTrace writes the end
 * params into that model, finishes any web view trace, then calls endUiTrace. endUiTrace undoes
 * what initializeUiTrace set up: it unregisters the power callback, stops and resets the hang
 * detector and removes the web view handler from the trace manager.
 */
package com.instabug.apm.uitrace.handler

import android.os.Build
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.uihangs.UiHangsDetector
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast
import com.instabug.apm.util.powermanagement.PowerManagementCallback
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast
import com.instabug.apm.webview.webview_trace.manager.TraceManager
import com.instabug.library.BuildFieldsProvider

internal class UiTraceStateHandler(
    private val batteryLevelChangeBroadcastProvider: DependencyProvider,
    private val powerSaveModeBroadcastProvider: DependencyProvider,
    private val webViewTraceManagerProvider: DependencyProvider,
    private val sessionHandler: SessionHandler,
) : UiTraceStateListener {

    override fun initializeUiTrace(
        wrapper: UiTraceWrapper,
        initModel: UiTraceInitParams,
    ) {
        registerPowerListener(wrapper.powerManagementCallback)
        wrapper.uiHangsHandler.start()

        wrapper.cacheModel.apply {
            setName(initModel.name)
            setScreenTitle(initModel.screenTitle)
            // Stored as null when no session is current.
            setApmSessionId(sessionHandler.getCurrentSession()?.id)
            setBatteryLevel(initModel.batteryLevel)
            setPowerSaveModeEnabled(initModel.isPowerSaveModeEnabled)
            setOrientation(initModel.orientation)
            setStartTimeInUS(initModel.startTimeInUS)
            setStartTimestampInUS(initModel.startTimestampInUS)
            setUserDefined(initModel.isUserDefined)
        }
    }

    override fun updateUiTrace(
        wrapper: UiTraceWrapper,
        params: UiTraceEndParams,
    ) {
        // Must run before endUiTrace, because applyTraceParams reads the hang model from
        // uiHangsHandler and endUiTrace resets that detector.
        applyTraceParams(wrapper, params)
        wrapper.webViewTraceHandler?.finish()
        endUiTrace(wrapper)
    }

    override fun endUiTrace(wrapper: UiTraceWrapper) {
        unregisterPowerListener(wrapper.powerManagementCallback)
        stopUiHangs(wrapper.uiHangsHandler)

        wrapper.webViewTraceHandler?.let { handler ->
            webViewTraceManagerProvider.invoke<TraceManager?>()
                ?.removeHandler(handler)
        }
    }

    private fun isLollipopOrNewer(): Boolean {
        // The power-save broadcast is only used from API 21 on; the battery broadcast is used on
        // every version.
        return BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP
    }

    private fun registerPowerListener(callback: PowerManagementCallback) {
        batteryLevelChangeBroadcastProvider.invoke<BatteryLevelChangeBroadcast?>()
            ?.register(callback)
        if (isLollipopOrNewer()) {
            powerSaveModeBroadcastProvider.invoke<PowerSaveModeBroadcast?>()
                ?.register(callback)
        }
    }

    private fun unregisterPowerListener(callback: PowerManagementCallback) {
        batteryLevelChangeBroadcastProvider.invoke<BatteryLevelChangeBroadcast?>()
            ?.unregister(callback)
        // Same version check as in registerPowerListener, so each unregister matches an earlier
        // register.
        if (isLollipopOrNewer()) {
            powerSaveModeBroadcastProvider.invoke<PowerSaveModeBroadcast?>()
                ?.unregister(callback)
        }
    }

    private fun stopUiHangs(uiHangsDetector: UiHangsDetector) {
        // Stops detection first, then resets the detector's collected state.
        uiHangsDetector.stop()
        uiHangsDetector.reset()
    }

    private fun applyTraceParams(wrapper: UiTraceWrapper, params: UiTraceEndParams) {
        val cacheModel = wrapper.cacheModel

        // update the refresh rate
        cacheModel.setRefreshRate(params.refreshRate)

        // update the trace duration
        cacheModel.setDuration(params.elapsedTimeMicro - cacheModel.getStartTimeInUS())

        // update the activity class name, if different from original one
        val activityClassName = (cacheModel.getActivityClassName() ?: "")
            .takeIf { it != params.activityClassName }
        if (activityClassName != null) {
            cacheModel.setActivityClassName(params.activityClassName)
        }

        // update the module name
        cacheModel.setModuleName(params.moduleName)

        // update the detected UI hangs
        cacheModel.setUiHangsModel(wrapper.uiHangsHandler.getUiHangsModel())
    }
}
