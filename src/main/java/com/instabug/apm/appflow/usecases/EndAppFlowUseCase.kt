/*
 * Ends a named flow at a captured time after a chain of checks, where each failing check yields
 * null and stops the chain. The configuration and name validators must pass, the sanitized name
 * must be non-null, and the background refresh must not report that flows were already ended. Only
 * then is the handler asked to end the flow by micro time. If the handler answers false, or the
 * refresh answered true, the caller's unsanitized name is logged as having no matching active
 * flow.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logFlowNotEndedNoMatchingActiveFlow
import com.instabug.apm.appflow.validate.isBoundModelValid
import com.instabug.apm.appflow.validate.sanitizeBoundModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.model.takeIfModelNotNull
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

internal class EndAppFlowUseCase(
    private val handler: AppFlowHandler,
    private val logger: Logger,
    private val configurationsValidator: Validator<Unit>,
    private val flowNameValidator: Validator<String?>,
    private val flowNameSanitizer: Sanitizer<String?>,
    private val refreshBackgroundFlowUseCase: UseCase<Long, Boolean?>,
) : UseCase<TimeCaptureBoundModel<String?>, Unit> {

    override fun invoke(param: TimeCaptureBoundModel<String?>) {
        takeIf { validateConfigurations() }
            ?.let { param.takeIf { flowNameValidator.isBoundModelValid(it) } }
            ?.let { flowNameSanitizer.sanitizeBoundModel(it) }
            ?.takeIfModelNotNull()
            ?.takeIf { !passedAbandonmentThreshold(it, param.model) }
            ?.endAppFlow()
            ?.takeIf { !it }
            ?.let { param.model }
            ?.logNoFlowFoundWithTheProvidedName()
    }

    private fun passedAbandonmentThreshold(
        timeBoundModel: TimeCaptureBoundModel<String>,
        originalName: String?,
    ): Boolean {
        return refreshBackgroundFlowUseCase.invoke(timeBoundModel.timeCapture.timeStampMillis).also {
            // Logs the name as passed in, before sanitizing, so the message matches what the
            // caller used.
            if (it == true) originalName.logNoFlowFoundWithTheProvidedName()
        } == true
    }

    private fun String?.logNoFlowFoundWithTheProvidedName() {
        // A null name produces no log entry.
        takeIf { it != null }?.let {
            logger.logFlowNotEndedNoMatchingActiveFlow(it)
        }
    }

    private fun validateConfigurations() =
        configurationsValidator.isValid(Unit)

    private fun TimeCaptureBoundModel<String>.endAppFlow() =
        handler.end(model, timeCapture.microTime)
}
