/*
 * Drives the side effects of a UI trace wrapper's lifecycle around its cache model. start
 * registers the wrapper's power-management callback with the battery-level receiver, and with the
 * power-save receiver on Lollipop and above, starts UI hang tracking and fills the cache model
 * from the init params and the current session. end writes end-time values into the model,
 * notifies the web-view listener, then calls clean. clean unregisters the same receivers, stops
 * and clears hang tracking and detaches the web-view listener. Providers that yield null are
 * skipped.
 */
package com.instabug.apm.uitrace.handler

import android.annotation.SuppressLint
import android.os.Build

import androidx.annotation.RequiresApi

import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast
import com.instabug.apm.util.powermanagement.PowerManagementCallback
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.library.BuildFieldsProvider

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("NewApi")
internal class UiTraceWrapperHandlerImpl(
    private val batteryLevelChangeBroadcastProvider: Provider<BatteryLevelChangeBroadcast?>,
    private val powerSaveModeBroadcastProvider: Provider<PowerSaveModeBroadcast?>,
    private val webViewTraceManagerProvider: Provider<WebViewTraceManager?>,
    private val sessionHandler : SessionHandler
) : UiTraceWrapperHandler {

    /**
     * Checked on both register and unregister, so the power-save receiver is handled the same way
     * each time and is never touched below Lollipop.
     */
    private val canCapturePowerSaving
        get() = BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP


    private fun registerBroadcastReceivers(callback: PowerManagementCallback) {
        batteryLevelChangeBroadcastProvider
            .invoke()
            ?.register(callback)

        if (canCapturePowerSaving) {
            powerSaveModeBroadcastProvider
                .invoke()
                ?.register(callback)
        }
    }

    private fun UiTraceWrapper.updateCacheModel(
        params: UiTraceEndParams
    ) {
        cacheModel.apply {
            refreshRate = params.refreshRate
            // Both values are in microseconds, e.g. a start of 1_000_000 and an end of 3_500_000
            // give 2_500_000.
            duration = params.elapsedTimeMicro - startTimeInMicros
            @Suppress("SENSELESS_COMPARISON")
            val traceName = name ?: ""
            // Otherwise containerName keeps whatever value it already had.
            if (traceName != params.activityClassName)
                this.containerName = params.activityClassName
            moduleName = params.moduleName
            // Read here because clean, called after this in end, stops hang tracking and clears
            // this model.
            uiHangsModel = uiHangsHandler.getUiHangModel()
        }
    }

    private fun unregisterBroadcastReceivers(callback: PowerManagementCallback) {
        batteryLevelChangeBroadcastProvider
            .invoke()
            ?.unregister(callback)

        if (canCapturePowerSaving) {
            powerSaveModeBroadcastProvider
                .invoke()
                ?.unregister(callback)
        }
    }

    private fun stopUiHangs(uiHangHandler: UiHangHandler) {
        // Stopped first, then cleared, leaving the handler idle with no model.
        uiHangHandler.stop()
        uiHangHandler.clearUiHangModel()
    }

    override fun start(
        wrapper: UiTraceWrapper,
        initModel: UiTraceInitParams
    ) {
        registerBroadcastReceivers(wrapper.powerManagementCallback)
        wrapper.uiHangsHandler.start()
        wrapper.cacheModel.apply {
            name = initModel.name
            screenTitle = initModel.screenTitle
            // Null when no session is current; UiTraceHandlerImpl then neither inserts nor updates
            // the model.
            sessionId = sessionHandler.currentSession?.id
            batteryLevel = initModel.batteryLevel
            powerSaveMode = initModel.isPowerSaveModeEnabled
            orientation = initModel.screenOrientation
            startTimestamp = initModel.timeStampMicros
            startTimeInMicros = initModel.startTimeMicro
            userDefined = initModel.isUserDefined
        }
    }

    override fun end(
        wrapper: UiTraceWrapper,
        params: UiTraceEndParams
    ) {
        wrapper.updateCacheModel(params)
        // Notified before clean, because clean unregisters this listener from the manager.
        wrapper.webViewTraceListener?.onUiTraceEnded()
        clean(wrapper)
    }

    override fun clean(wrapper: UiTraceWrapper) {
        unregisterBroadcastReceivers(wrapper.powerManagementCallback)
        stopUiHangs(wrapper.uiHangsHandler)
        wrapper.webViewTraceListener?.let {
            val manager = webViewTraceManagerProvider.invoke()
            manager?.unregisterWebViewEventListener(it)
        }
    }
}
