/*
 * Starts an app flow from a timed flow name. Configuration and name validation gate the call, the
 * name is sanitized while its time capture is kept, and a null sanitized value ends it. A
 * background-flow refresh then runs with the millisecond timestamp, an already-started flow is
 * logged, and the flow event is reported to the handler with microsecond timing and the current
 * background state. Neither the refresh result nor the already-started check stops the report.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler2
import com.instabug.apm.appflow.log.logFlowAlreadyStarted
import com.instabug.apm.appflow.validate.isModelValid
import com.instabug.apm.appflow.validate.sanitizeModel
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.TimedValue
import com.instabug.apm.model.copyIfValuePresent
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator
import com.instabug.library.core.eventbus.AppStateEvent

internal class AppFlowStartUseCase(
    private val handler: AppFlowHandler2,
    private val logger: InternalLogger,
    private val configurationsValidator: Validator<Unit>,
    private val flowNameValidator: Validator<Any?>,
    private val flowNameSanitizer: Sanitizer<Any?>,
    private val appStateProvider: DependencyProvider,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase<Long, Boolean?>,
) : AppFlowUseCase<TimedValue, Unit> {

    private fun isConfigurationValid() =
        configurationsValidator.validate(Unit)

    /**
     * A null or false handler answer logs nothing, and a started flow with a null name also logs
     * nothing.
     */
    private fun logIfFlowAlreadyStarted(param: TimedValue): Unit? {
        val flowName = param.value as String?
        val isStarted = handler.isFlowStarted(flowName, 2) ?: return null
        if (!isStarted) return null
        return flowName?.let {
            logger.logFlowAlreadyStarted(it)
        }
    }

    // An unknown app state counts as background
    private fun isInBackground(provider: DependencyProvider) =
        (provider() as AppStateEvent?)?.let { it is AppStateEvent.BackgroundAppStateEvent } ?: true

    /**
     * The background flag is read from the app-state provider when the report is made, not when
     * the name was captured.
     */
    private fun reportFlow(param: TimedValue): Boolean? {
        return handler.reportFlowEvent(
            flowName = param.value as String?,
            timeStampMicro = param.timeCapture.timeStampMicro,
            microTime = param.timeCapture.microTime,
            isInBackground = isInBackground(appStateProvider)
        )
    }

    override fun invoke(param: TimedValue) {
        if (!isConfigurationValid()) return
        if (!flowNameValidator.isModelValid(param)) return
        val sanitized = flowNameSanitizer.sanitizeModel(param)
        val sanitizedFlowName = sanitized.copyIfValuePresent() ?: return
        refreshBackgroundFlowUseCase(sanitizedFlowName.timeCapture.timeStampMillis)
        logIfFlowAlreadyStarted(sanitizedFlowName)
        reportFlow(sanitizedFlowName)
    }
}
