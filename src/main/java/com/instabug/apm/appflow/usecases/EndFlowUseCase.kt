/*
 * Ends a named flow at its captured time. First the configuration is checked, then the name is
 * validated and sanitized, and then the background-refresh check gets a chance to handle the flow.
 * Any failed step quietly stops the chain. When the handler reports that it ended nothing, a
 * missing-flow message is logged.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler2
import com.instabug.apm.appflow.log.logEndFlowMissing
import com.instabug.apm.appflow.validate.isModelValid
import com.instabug.apm.appflow.validate.sanitizeModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.TimedValue
import com.instabug.apm.model.TimedValueUtils
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

class EndFlowUseCase(
    private val handler: AppFlowHandler2,
    private val logger: InternalLogger,
    private val configurationsValidator: Validator<Unit>,
    private val flowNameValidator: Validator<TimedValue<String>>,
    private val flowNameSanitizer: Sanitizer<TimedValue<String>>,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase<Long, Boolean?>,
) : AppFlowUseCase<TimedValue<String>, Unit> {

    /**
     * Returns Unit in every case, because a null from any step skips the rest of the chain.
     */
    override fun invoke(param: TimedValue<String>) = isConfigurationValid()
        .takeIf { it }
        ?.let { isModelValid(flowNameValidator, param).takeIf { it == true }?.let { param } }
        ?.let { sanitizeModel(flowNameSanitizer, it) }
        ?.let(TimedValueUtils::copyIfValuePresent)
        ?.takeUnless { refreshBackgroundFlow(it, param.value) }
        ?.let(::endFlowInHandler)
        ?.takeIf { !it }
        ?.let { param.logFlow() }
        ?: Unit

    private fun TimedValue<String>.logFlow() =
        value?.let { logEndFlowMissing(logger, it) }

    private fun isConfigurationValid(): Boolean = configurationsValidator.isValid(Unit)

    private fun endFlowInHandler(timedValue: TimedValue<String>) =
        handler.endFlow(timedValue.value, timedValue.timeCapture.microTime)

    private fun refreshBackgroundFlow(
        timedValue: TimedValue<String>,
        flowName: String?
    ) = (refreshBackgroundFlowUseCase(timedValue.timeCapture.timeStampMillis) == true)
        .also { refreshed -> if (refreshed) flowName?.let { logEndFlowMissing(logger, it) } }
}
